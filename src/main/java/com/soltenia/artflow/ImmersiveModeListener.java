/*
 * Keeps a view in sticky immersive full screen. When a visibility change arrives without the
 * sticky flag, it re-applies the full set of hide and layout flags.
 */
package com.soltenia.artflow;

import android.view.View;

public final class ImmersiveModeListener implements View.OnSystemUiVisibilityChangeListener {
    public final View view;

    public ImmersiveModeListener(View view) {
        this.view = view;
    }

    @Override
    public final void onSystemUiVisibilityChange(int visibility) {
        // If the flag is still present nothing is done, so the re-applied flags do not trigger
        // another reset.
        if (0 == (visibility & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)) {
            // if sticky immersive mode was left
            // restore the full screen mode again
            view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }
}
