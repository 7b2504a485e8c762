/*
 * Hides the system UI again for the migration activity whenever system UI visibility changes,
 * whatever the new visibility value is.
 */
package com.soltenia.artflow;

import android.view.View;

public final class MigrationUiVisibilityListener implements View.OnSystemUiVisibilityChangeListener {

    public final MigrationActivity activity;

    public MigrationUiVisibilityListener(MigrationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {

        UiUtils.hideSystemUi(activity);
    }
}
