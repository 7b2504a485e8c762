/*
 * Builds and shows the image-size dialog from a Runnable. The current size, maximum size, title
 * and native callback pointer go into the builder's argument bundle, and the message becomes the
 * content. The task then releases the semaphore, so a thread waiting on it can continue.
 */
package com.soltenia.artflow;

import android.os.Bundle;
import android.text.TextUtils;

import com.soltenia.util.AlertDialogFragment;

import java.util.concurrent.Semaphore;

public final class ImageSizeDialogTask implements Runnable {

    public final Editor editor;
    public final int width;
    public final int height;
    public final int maxWidth;
    public final int maxHeight;
    public final long nativePtr;
    public final String title;
    public final String message;
    public final Semaphore sem;

    public ImageSizeDialogTask(Editor editor, int width, int height, int maxWidth, int maxHeight,
                               long nativePtr, String title, String message, Semaphore sem) {
        this.editor = editor;
        this.width = width;
        this.height = height;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.nativePtr = nativePtr;
        this.title = title;
        this.message = message;
        this.sem = sem;
    }

    @Override
    public void run() {

        AlertDialogFragment.Builder builder = new ImageSizeDialogFragment.Builder(editor);
        Bundle args = builder.args;
        builder.setTheme(R.style.ImageSizeDialogTheme);
        builder.setPositiveTextRes(R.string.dialog_ok);
        builder.setNegativeTextRes(R.string.dialog_cancel);
        builder.setCustomView(R.layout.dialog_image_size);
        // Id 12 tells this dialog apart from the text input dialog, which uses 10.
        builder.setDialogId(12);
        // The sizes are stored as Parcelables so the fragment's argument bundle can carry them.
        args.putParcelable("arg_new_image_size", new Size(width, height));
        args.putParcelable(" arg_new_image_size_max", new Size(maxWidth, maxHeight));
        args.putLong("native_callback", nativePtr);
        args.putCharSequence("arg_dialog_title", title);
        builder.setContent(message);
        builder.showWithTag("native_ui_dialog");
        // This runs only after showWithTag returns, so a waiting caller never resumes ahead of the
        // show request.
        sem.release();
    }
}
