/*
 * Interpolates each edge of a Rect linearly between start and end, truncating to int, then clips
 * the result to clipBounds. It reuses one tempRect, so a returned rectangle changes on the next
 * call. When the interpolated rectangle misses clipBounds, start is returned instead.
 */
package app.animation;

import android.animation.TypeEvaluator;
import android.graphics.Rect;

public final class RectEvaluator implements TypeEvaluator {
    public final Rect tempRect = new Rect();
    public final Rect clipBounds;

    public RectEvaluator(Rect clipBounds) {
        this.clipBounds = clipBounds;
    }

    @Override
    public final Object evaluate(float fraction, Object startValue, Object endValue) {
        Rect start = (Rect) startValue;
        Rect end = (Rect) endValue;
        tempRect.left = start.left + (int) ((end.left - start.left) * fraction);
        // With start top 300, end top -400 and fraction 0.5, top becomes -50 before the
        // intersection raises it to clipBounds.top.
        tempRect.top = start.top + (int) ((end.top - start.top) * fraction);
        tempRect.right = start.right + (int) ((end.right - start.right) * fraction);
        tempRect.bottom = start.bottom + (int) ((end.bottom - start.bottom) * fraction);
        if (!tempRect.setIntersect(clipBounds, tempRect)) {
            return start;
        }
        return tempRect;
    }
}
