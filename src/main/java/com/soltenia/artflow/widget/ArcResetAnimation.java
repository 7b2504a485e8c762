package com.soltenia.artflow.widget;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animates both trims forward to the next whole turn, collapsing the arc, while holding rotation
 * at zero.
 */
public final class ArcResetAnimation extends Animation {
    public final CircularProgressDrawable.Ring ring;
    public final CircularProgressDrawable drawable;
    public final float offset;

    public ArcResetAnimation(CircularProgressDrawable drawable, CircularProgressDrawable.Ring ring, float offset) {
        this.drawable = drawable;
        this.ring = ring;
        this.offset = offset;
    }

    @Override
    public final void applyTransformation(float interpolatedTime, Transformation t) {

        // 目标值
        float targetTrimEnd = ring.startingStartTrim + offset;
        float targetTrimStart = ring.startingEndTrim + offset;

        float trimEndTo = Math.max(targetTrimStart, targetTrimEnd );
        // Both trims meet at the ceiling of the larger target. Example: targets 0.3 and 0.7 both
        // end at 1.0.
        trimEndTo = (float) Math.ceil(trimEndTo);
        float startTrim = ((trimEndTo - targetTrimEnd) * interpolatedTime) + targetTrimEnd;
        float endTrim = ((trimEndTo - targetTrimStart) * interpolatedTime) + targetTrimStart;
        ring.setStartTrim(startTrim);
        ring.endTrim = endTrim;
        ring.invalidate();
        ring.rotation = 0.0f;
        ring.invalidate();
        // resetProgress follows the animation fraction from 0 to 1.
        ring.resetProgress = interpolatedTime;
        drawable.rotation = 0.0f;
        drawable.invalidateSelf();
        // Stops once the host view is detached from its parent.
        if (drawable.hostView.getParent() == null) {
            drawable.stop();
        }
    }
}
