/*
 * Runs when the busy dialog is shown and clears the not-focusable flag on its window, so that
 * window can take focus and key input.
 */
package com.soltenia.artflow;

import android.content.DialogInterface;
import android.view.WindowManager;

public final class DialogShowListener implements DialogInterface.OnShowListener {

    public final Editor.BusyDialog editorDialog;

    public DialogShowListener(Editor.BusyDialog editorDialog) {
        this.editorDialog = editorDialog;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // make busy window focusable
        editorDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }
}
