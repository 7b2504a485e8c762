package com.soltenia.artflow.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * Video preview of the timelapse dialog.
 */
public class TextureVideoView extends VideoView {

    public TextureVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Stops playback and releases the media player.
     */
    public void releaseMediaPlayer() {
        stopPlayback();
    }
}
