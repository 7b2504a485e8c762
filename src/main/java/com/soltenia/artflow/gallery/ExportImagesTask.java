package com.soltenia.artflow.gallery;

import android.util.Pair;

import com.soltenia.artflow.Exporter;
import com.soltenia.artflow.Format;
import com.soltenia.artflow.FsUtils;
import com.soltenia.artflow.GalleryUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * The task that exports selected images in given format to files sequentially.
 */
public final class ExportImagesTask implements Runnable {

    public final Exporter.ExportTask callback;

    public final GalleryActivity activity;

    public final Format format;

    public final boolean background;

    /**
     * @param activity the gallery activity
     * @param format the export format to save files to
     * @param background the background flag passed to the conversion
     * @param callback the callback to notify UI when the job is done
     */
    public ExportImagesTask(final GalleryActivity activity,
                     final Format format,
                     final boolean background,
                     final Exporter.ExportTask callback) {
        this.activity = activity;
        this.format = format;
        this.background = background;
        this.callback = callback;
    }

    @Override
    public void run() {

        final ArrayList<Pair<File, String>> files = new ArrayList<>();

        final GalleryModel model = activity.adapter.getModel();
        final ArrayList<Integer> selection = activity.selection.getSelectedPositions();

        // One timestamp is taken for the whole batch, so every export file name in this run is
        // built from the same time, its index and the total count.
        final long now = System.currentTimeMillis();
        int i = 0;
        int count = selection.size();
        for (int pos : selection) {

            File out = FsUtils.getExportFile(activity, format, now, i++, count);

            GalleryModel.ImageItem image = (GalleryModel.ImageItem) model.getEntry(pos);
            final boolean saved = image.current ?
                    GalleryUtils.convertCurrent(format, background, out) :
                    GalleryUtils.convert(format, background, image.file, out);

            String title = image.metadata.title;
            if (title == null) title = "";
            // The pair is added before the result is checked, so a failed output file is also
            // deleted in the cleanup below.
            files.add(Pair.create(out, title));

            if (!saved) {
                // remove everything
                for (Pair<File, String> pair : files) {
                    pair.first.delete();
                }
                // On failure the callback runs without files being assigned, and nothing exported
                // in this run is left on disk.
                callback.activity.runOnUiThread(callback);
                return;
            }
        }

        // Files are handed over only when every selected image converted.
        callback.files = files;
        callback.activity.runOnUiThread(callback);
    }
}
