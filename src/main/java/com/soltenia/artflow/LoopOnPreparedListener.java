/*
 * Makes a media player loop its playback once it has been prepared.
 */
package com.soltenia.artflow;

import android.media.MediaPlayer;

public final class LoopOnPreparedListener implements MediaPlayer.OnPreparedListener {
  @Override
  public final void onPrepared(final MediaPlayer mp) {
    mp.setLooping(true);
  }
}
