package com.soltenia.artflow;

import android.app.Activity;
import android.view.View;

/**
 * Hides the system bars again whenever they come back, so the screen stays full screen.
 */
final class UiVisibilityListener implements View.OnSystemUiVisibilityChangeListener {
    final Activity activity;

    UiVisibilityListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        UiUtils.hideSystemUi(activity);
    }
}
