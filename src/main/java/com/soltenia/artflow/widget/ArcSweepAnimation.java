/*
 * Drives one cycle of the spinning arc. Each frame eases the ring's end and start trims forward
 * from the starting values that SpinnerAnimationListener stores on every repeat, turns the ring by
 * up to a quarter, and spins the whole drawable. While the drawable is finishing, a frame instead
 * closes the arc and carries the rotation toward a whole-number target.
 */
package com.soltenia.artflow.widget;

import android.view.animation.Animation;
import android.view.animation.Transformation;

public final class ArcSweepAnimation extends Animation {

    public final CircularProgressDrawable progressDrawable;
    public final CircularProgressDrawable.Ring ring;

    public ArcSweepAnimation(CircularProgressDrawable drawable, CircularProgressDrawable.Ring ring) {
        progressDrawable = drawable;
        this.ring = ring;
    }

    @Override
    public final void applyTransformation(float interpolatedTime, Transformation t) {
        if (progressDrawable.finishing) {
            applyFinishTranformation(interpolatedTime, ring);
        } else {
            // The stroke width's share of the circumference, passed through toRadians; for width 4
            // and radius 10 that share is 0.0637, giving about 0.0011.
            float minProgressArc = (float) Math.toRadians(
                    ring.strokeWidth / (ring.centerRadius * 2 * Math.PI));
            float startingEndTrim = ring.startingEndTrim;
            float startingStartTrim = ring.startingStartTrim;
            float startingRotation = ring.startingRotation;
            float newEndTrim = CircularProgressDrawable.START_TRIM_INTERPOLATOR.getInterpolation(interpolatedTime)
                    * (0.8f - minProgressArc) + startingEndTrim;
            final float newStartTrim = CircularProgressDrawable.END_TRIM_INTERPOLATOR.getInterpolation(interpolatedTime) * 0.8f
                    + startingStartTrim;
            // A span of a full turn or more is cut back to half a turn.
            if (Math.abs(newEndTrim - newStartTrim) >= 1) {
                newEndTrim = newStartTrim + 0.5f;
            }
            ring.endTrim = newEndTrim;
            ring.invalidate();
            ring.setStartTrim(newStartTrim);
            ring.rotation = startingRotation + (0.25f * interpolatedTime);
            ring.invalidate();
            // rotationCount runs 0 to 4, so each cycle starts 144 degrees further on, and the
            // fifth cycle ends at 720.
            progressDrawable.rotation = progressDrawable.rotationCount / 5.0f * 720.0f
                    + interpolatedTime * 144.0f;
            progressDrawable.invalidateSelf();
            if (progressDrawable.hostView.getParent() == null) {
                progressDrawable.stop();
            }
        }
    }

    /**
     * Moves startTrim toward the unchanged endTrim; a starting rotation of 0.5 targets
     * floor(0.625) + 1 = 1.
     */
    void applyFinishTranformation(float interpolatedTime, final CircularProgressDrawable.Ring ring) {
        // First, completely fill the arc
        final float targetRotation = (float) (Math.floor(ring.startingRotation
                / 0.8f) + 1);
        final float startTrim = ring.startingStartTrim;
        final float endTrim = ring.startingEndTrim;
        final float rotation = ring.startingRotation;

        ring.setStartTrim(startTrim + ((endTrim - startTrim) * interpolatedTime));
        ring.rotation = rotation + ((targetRotation - rotation) * interpolatedTime);
        ring.invalidate();
    }
}
