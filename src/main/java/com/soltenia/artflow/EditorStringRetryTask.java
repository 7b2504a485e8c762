package com.soltenia.artflow;

/**
 * Runnable with the same behaviour as EditorStringTask: shows the message as the given type.
 */
public final class EditorStringRetryTask implements Runnable {

    public final Editor editor;
    public final String message;
    public final int type;

    public EditorStringRetryTask(Editor editor, String message, int type) {
        this.editor = editor;
        this.message = message;
        this.type = type;
    }

    @Override
    public void run() {

        editor.showMessage(type, message);
    }
}
