/*
 * Converts one gallery image, or the currently open one, to a print file and clears the busy
 * message. It then hands the file's content URI to a print builder. A failed conversion or any
 * error thrown while printing ends in a short failure toast shown on the UI thread.
 */
package com.soltenia.artflow.gallery;

import android.util.Log;

import androidx.core.content.FileProvider;
import androidx.print.PrintHelper;

import com.soltenia.artflow.Format;
import com.soltenia.artflow.FsUtils;
import com.soltenia.artflow.GalleryUtils;
import com.soltenia.artflow.R;
import com.soltenia.artflow.UiUtils;
import com.soltenia.artflow.util.ToastSnack;

import java.io.File;

import print.PrintBuilder;

/**
 * The task that prints given image in best quality. If printing is not possible the error message
 * will be shown.
 */
public final class PrintImageTask implements Runnable {

    public final GalleryActivity activity;
    public final GalleryModel.ImageItem item;

    public PrintImageTask(GalleryActivity activity, GalleryModel.ImageItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        final File out = FsUtils.getPrintFile(activity);
        // Printing always converts to jpg with the background flag set, whatever format the gallery
        // uses.
        final Format format = new Format(3, "jpg");
        boolean saved = item.current ?
                GalleryUtils.convertCurrent(format, true, out) :
                GalleryUtils.convert(format, true, item.file, out);
        // The busy message is dismissed before printing starts, on the thread running this task,
        // whether or not the conversion succeeded.
        UiUtils.dismissBusyMessage(activity);
        if (saved) {
            PrintBuilder print = new PrintBuilder(activity);
            print.scaleMode = PrintHelper.SCALE_MODE_FIT;
            try {
                // The URI authority is the package name plus .fileprovider; it must match a
                // FileProvider declared for the app, otherwise getUriForFile throws and the catch
                // below marks the print as failed.
                print.print(FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", out));
            } catch (Throwable t) {
                Log.e("ArtFlow::Gallery", "Error occured while trying to pring image", t);
                saved = false;
            }
        }
        // The toast is posted to the UI thread because this task may run on another thread.
        if (!saved) activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastSnack snack = new ToastSnack(activity);
                snack.setDuration(2);
                snack.setMessage(R.string.failed_print);
                snack.show();
            }
        });
    }
}
