package com.soltenia.artflow;

/**
 * Runnable that shows message through Editor.showMessage as the given type (TOAST_SHORT,
 * TOAST_LONG or TOAST_ERROR).
 */
public final class EditorStringTask implements Runnable {

    public final Editor editor;
    public final String message;
    public final int type;

    public EditorStringTask(Editor editor, String message, int type) {
        this.editor = editor;
        this.message = message;
        this.type = type;
    }

    @Override
    public void run() {

        editor.showMessage(type, message);
    }
}
