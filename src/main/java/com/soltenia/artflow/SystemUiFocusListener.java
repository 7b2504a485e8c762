/*
 * When the view gains focus, reapplies sticky immersive full-screen flags and installs an
 * ImmersiveModeListener on it; losing focus changes nothing. UiUtils.hideSystemUi hands this
 * listener to activities that implement FocusListenerHost.
 */
package com.soltenia.artflow;

import android.view.View;

public final class SystemUiFocusListener implements View.OnFocusChangeListener {
  @Override
  public final void onFocusChange(final View view, final boolean hasFocus) {
    if (hasFocus) {
      view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
          | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
          | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
          | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
          | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
          | View.SYSTEM_UI_FLAG_FULLSCREEN);
      view.setOnSystemUiVisibilityChangeListener(
          new ImmersiveModeListener(view));
    }
  }
}
