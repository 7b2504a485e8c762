/*
 * Links the cycles of the repeating sweep animation. On each repeat it stores the ring's current
 * trims and rotation as the next cycle's starting values and moves to the next colour, wrapping at
 * the end of the colour array.
 */
package com.soltenia.artflow.widget;

import android.view.animation.Animation;

public final class SpinnerAnimationListener implements Animation.AnimationListener {
    public final CircularProgressDrawable.Ring ring;
    public final CircularProgressDrawable drawable;

    public SpinnerAnimationListener(CircularProgressDrawable drawable, CircularProgressDrawable.Ring ring) {
        this.drawable = drawable;
        this.ring = ring;
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
        ring.startingStartTrim = ring.startTrim;
        ring.startingEndTrim = ring.endTrim;
        ring.startingRotation = ring.rotation;
        ring.colorIndex = (ring.colorIndex + 1) % (ring.colors.length);
        ring.setStartTrim(ring.startingEndTrim);

        // The repeat that follows finishing mode ends that mode and sets the duration to 1333 ms;
        // otherwise rotationCount steps through 0 to 4.
        if (drawable.finishing) {
            drawable.finishing = false;
            animation.setDuration(1333L);
        } else {
            drawable.rotationCount = (drawable.rotationCount + 1.0f) % 5.0f;
        }
    }

    @Override
    public final void onAnimationStart(Animation animation) {
        drawable.rotationCount = 0;
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
    }
}
