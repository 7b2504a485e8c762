/*
 * Shows a single-line text input dialog from a Runnable. The hint, message, title and native
 * callback pointer are placed in the builder's argument bundle. It then releases the semaphore for
 * a waiting thread.
 */
package com.soltenia.artflow;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.inputmethod.EditorInfo;

import com.soltenia.artflow.util.InputDialogFragment;
import com.soltenia.util.AlertDialogFragment;

import java.util.concurrent.Semaphore;

public final class InputDialogTask implements Runnable {

    public final Editor editor;
    public final String message;
    public final String hint;
    public final long nativePtr;
    public final String title;
    public final String positive;
    public final Semaphore sem;

    /** Takes the arguments in the order of Editor.showInputDialog. */
    public InputDialogTask(Editor editor, String message, String hint, long nativePtr,
                           String title, String positive, Semaphore sem) {
        this.editor = editor;
        this.message = message;
        this.hint = hint;
        this.nativePtr = nativePtr;
        this.title = title;
        this.positive = positive;
        this.sem = sem;
    }

    @Override
    public void run() {

        AlertDialogFragment.Builder builder = new InputDialogFragment.InputDialogBuilder(editor);
        Bundle args = builder.args;
        // Id 10 tells this dialog apart from the image-size dialog, which uses 12.
        builder.setDialogId(10);
        args.putCharSequence("arg_input_dialog_hint", hint);
        args.putCharSequence("arg_dialog_content", message);
        args.putCharSequence("arg_dialog_title", title);
        // Plain text input, with a Go action key on the soft keyboard.
        args.putInt("arg_input_dialog_input_type", InputType.TYPE_CLASS_TEXT);
        args.putInt("arg_input_dialog_ime_options", EditorInfo.IME_ACTION_GO);
        args.putLong("native_callback", nativePtr);
        // A null or empty label leaves the positive button text unset here.
        if (!TextUtils.isEmpty(positive)) {
            builder.setPositiveText(positive);
        }
        // The tag native_ui_dialog is shared with the image-size dialog.
        builder.showWithTag("native_ui_dialog");
        // Released only after showWithTag returns, so the waiting caller never runs ahead of the
        // show request.
        sem.release();
    }
}
