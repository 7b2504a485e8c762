package com.soltenia.artflow;

/**
 * Runnable with the same behaviour as EditorStringTask: shows the message with the path as its
 * argument.
 */
public final class EditorStringRetryTask implements Runnable {

    public final Editor editor;
    public final String sdkHomeNotWritablePath;
    public final int sdkHomeNotWritableMessage;

    public EditorStringRetryTask(Editor editor, String sdkHomeNotWritablePath, int sdkHomeNotWritableMessage) {
        this.editor = editor;
        this.sdkHomeNotWritablePath = sdkHomeNotWritablePath;
        this.sdkHomeNotWritableMessage = sdkHomeNotWritableMessage;
    }

    @Override
    public void run() {

        editor.showMessage(sdkHomeNotWritableMessage, sdkHomeNotWritablePath);
    }
}
