package com.soltenia.artflow;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.inputmethod.EditorInfo;

import com.soltenia.artflow.util.InputDialogFragment;
import com.soltenia.util.AlertDialogFragment;

import java.util.concurrent.Semaphore;

/**
 * Runnable that opens a single-line text input dialog, then releases sem to unblock the waiting
 * thread.
 */
public final class InputDialogTask implements Runnable {

    public final Editor editor;
    public final String hint;
    public final String text;
    public final long nativePtr;
    public final String positive;
    public final String negative;
    public final Semaphore sem;

    public InputDialogTask(Editor editor, String hint, String text, long nativePtr,
                           String positive, String negative, Semaphore sem) {
        this.editor = editor;
        this.hint = hint;
        this.text = text;
        this.nativePtr = nativePtr;
        this.positive = positive;
        this.negative = negative;
        this.sem = sem;
    }

    @Override
    public void run() {

        AlertDialogFragment.Builder builder = new InputDialogFragment.InputDialogBuilder(editor);
        Bundle args = builder.args;
        // Request code 10 here and 12 in ImageSizeDialogTask tell the two native dialogs apart.
        builder.setDialogId(10);
        args.putCharSequence("arg_input_dialog_hint", hint);
        args.putCharSequence("arg_input_dialog_text", text);
        args.putInt("arg_input_dialog_input_type", InputType.TYPE_CLASS_TEXT);
        args.putInt("arg_input_dialog_ime_options", EditorInfo.IME_ACTION_GO);
        args.putLong("native_callback", nativePtr);
        // No resource label is set first, so a null or empty label keeps the builder's default
        // button.
        if (!TextUtils.isEmpty(positive)) {
            builder.setPositiveText(positive);
        }
        if (!TextUtils.isEmpty(negative)) {
            builder.setNegativeText(negative);
        }
        builder.showWithTag("native_ui_dialog");
        // Released right after show(), not when the dialog closes.
        sem.release();
    }
}
