/*
 * Dismisses the editor's busy indicator and nulls the field; the indicator must be set when this
 * runs.
 */
package com.soltenia.artflow;

public final class DismissDialogTask implements Runnable {

    public final Editor editor;

    public DismissDialogTask(Editor editor) {
        this.editor = editor;
    }

    @Override
    public void run() {

        editor.busyIndicator.dismiss();
        editor.busyIndicator = null;
    }
}
