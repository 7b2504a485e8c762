package com.soltenia.artflow;

/**
 * Runnable that shows sdkHomeNotWritableMessage with sdkHomeNotWritablePath as its only format
 * argument.
 */
public final class EditorStringTask implements Runnable {

    public final Editor editor;
    public final String sdkHomeNotWritablePath;
    public final int sdkHomeNotWritableMessage;

    public EditorStringTask(Editor editor, String sdkHomeNotWritablePath, int sdkHomeNotWritableMessage) {
        this.editor = editor;
        this.sdkHomeNotWritablePath = sdkHomeNotWritablePath;
        this.sdkHomeNotWritableMessage = sdkHomeNotWritableMessage;
    }

    @Override
    public void run() {

        editor.showMessage(sdkHomeNotWritableMessage, sdkHomeNotWritablePath);
    }
}
