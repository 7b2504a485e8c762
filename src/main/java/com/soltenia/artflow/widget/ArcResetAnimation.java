/*
 * Shrinks a ring's arc to nothing while holding its rotation at zero. Each frame moves the start
 * and end trims from their starting values (plus offset) to the same whole number, and keeps the
 * drawable's own rotation at zero. ArcResetListener then zeroes the trims when the animation ends.
 */
package com.soltenia.artflow.widget;

import android.view.animation.Animation;
import android.view.animation.Transformation;

public final class ArcResetAnimation extends Animation {
    public final CircularProgressDrawable.Ring ring;
    public final CircularProgressDrawable drawable;
    /**
     * Added to both starting trims before interpolating.
     */
    public final float offset;

    public ArcResetAnimation(CircularProgressDrawable drawable, CircularProgressDrawable.Ring ring, float offset) {
        this.drawable = drawable;
        this.ring = ring;
        this.offset = offset;
    }

    @Override
    public final void applyTransformation(float interpolatedTime, Transformation t) {

        // Starting values
        float fromStartTrim = ring.startingStartTrim + offset;
        float fromEndTrim = ring.startingEndTrim + offset;

        float toTrim = Math.max(fromEndTrim, fromStartTrim );
        // Both trims meet at the ceiling of the larger starting value. Example: starting values
        // 0.3 and 0.7 both end at 1.0.
        toTrim = (float) Math.ceil(toTrim);
        // Linear blend: at time 0.5, a start of 0.3 gives 0.65 while an end of 0.7 gives 0.85.
        float startTrim = ((toTrim - fromStartTrim) * interpolatedTime) + fromStartTrim;
        float endTrim = ((toTrim - fromEndTrim) * interpolatedTime) + fromEndTrim;
        ring.setStartTrim(startTrim);
        ring.endTrim = endTrim;
        ring.invalidate();
        ring.rotation = 0.0f;
        ring.invalidate();
        ring.resetProgress = interpolatedTime;
        drawable.rotation = 0.0f;
        drawable.invalidateSelf();
        // A host view with no parent stops the drawable.
        if (drawable.hostView.getParent() == null) {
            drawable.stop();
        }
    }
}
