/*
 * Once the reset animation ends, puts the ring back to its rest state: both trims and the rotation
 * at zero, and the colour index at the first colour.
 */
package com.soltenia.artflow.widget;

import android.view.animation.Animation;

public final class ArcResetListener implements Animation.AnimationListener {

    public final CircularProgressDrawable.Ring ring;

    public ArcResetListener(CircularProgressDrawable.Ring ring) {
        this.ring = ring;
    }

    @Override
    public final void onAnimationStart(Animation animation) {
        // No-op
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        ring.setStartTrim(0.0f);
        ring.endTrim = 0.0f;
        ring.invalidate();
        ring.rotation = 0.0f;
        ring.invalidate();
        // Restarts the colour cycle that SpinnerAnimationListener advances.
        ring.colorIndex  = 0;

    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
        // No-op
    }
}
