package com.soltenia.artflow.widget;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

/**
 * The ring that BusyIndicatorView shows: an arc that sweeps round while the work has no known
 * progress, and an arc of the progress fraction once BusyIndicatorView.setProgress is called.
 * ArcSweepAnimation, SpinnerAnimationListener, ArcResetAnimation and ArcResetListener move it.
 */
public class CircularProgressDrawable extends Drawable implements Animatable {

    /** Moves the leading edge of the arc: fast in the first half of a cycle, then it rests. */
    public static final Interpolator START_TRIM_INTERPOLATOR = new Interpolator() {
        @Override
        public float getInterpolation(float t) {
            return t < 0.5f ? ease(t * 2f) : 1f;
        }
    };

    /** Moves the trailing edge of the arc: it rests in the first half, then catches up. */
    public static final Interpolator END_TRIM_INTERPOLATOR = new Interpolator() {
        @Override
        public float getInterpolation(float t) {
            return t < 0.5f ? 0f : ease(t * 2f - 1f);
        }
    };

    static float ease(float t) {
        return t * t * (3f - 2f * t);
    }

    public final Ring ring = new Ring();
    public final View hostView;
    /** Rotation of the whole ring, in degrees. */
    public float rotation;
    public float rotationCount;
    /** Set while a cycle first closes an arc left open from before. */
    public boolean finishing;
    /** Set while the ring sweeps without progress; the first progress update then resets it. */
    public boolean readyToReset;
    public Animation currentAnimation;
    public double width;
    public double height;

    public CircularProgressDrawable(View hostView) {
        this.hostView = hostView;
    }

    public void setGeometry(double width, double height, double centerRadius, double strokeWidth) {
        this.width = width;
        this.height = height;
        ring.centerRadius = centerRadius;
        ring.strokeWidth = (float) strokeWidth;
        ring.update();
        invalidateSelf();
    }

    @Override
    public void start() {
        if (isRunning() || ring.progress > 0f)
            return;
        ring.startingStartTrim = ring.startTrim;
        ring.startingEndTrim = ring.endTrim;
        ring.startingRotation = ring.rotation;
        Animation animation = new ArcSweepAnimation(this, ring);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.RESTART);
        animation.setInterpolator(new LinearInterpolator());
        animation.setAnimationListener(new SpinnerAnimationListener(this, ring));
        // An arc still open from an earlier run is closed first, in a shorter cycle.
        finishing = ring.endTrim != ring.startTrim;
        animation.setDuration(finishing ? 666L : 1333L);
        currentAnimation = animation;
        readyToReset = true;
        hostView.startAnimation(animation);
    }

    @Override
    public void stop() {
        hostView.clearAnimation();
        currentAnimation = null;
        readyToReset = false;
        finishing = false;
        rotation = 0f;
        ring.setStartTrim(0f);
        ring.endTrim = 0f;
        ring.rotation = 0f;
        ring.colorIndex = 0;
        ring.invalidate();
    }

    @Override
    public boolean isRunning() {
        return currentAnimation != null && !currentAnimation.hasEnded();
    }

    @Override
    public int getIntrinsicWidth() {
        return (int) width;
    }

    @Override
    public int getIntrinsicHeight() {
        return (int) height;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        int saved = canvas.save();
        canvas.rotate(rotation, bounds.exactCenterX(), bounds.exactCenterY());
        ring.draw(canvas, bounds);
        canvas.restoreToCount(saved);
    }

    @Override
    public void setAlpha(int alpha) {
        ring.alpha = alpha;
        ring.update();
        invalidateSelf();
    }

    @Override
    public int getAlpha() {
        return ring.alpha;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        ring.paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * The arc. Trims and rotations are in turns (1 = 360 degrees); progress is 0..1.
     */
    public final class Ring {
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public final RectF arcBounds = new RectF();
        public int[] colors = new int[]{0xFF000000};
        public int colorIndex;
        public float startTrim;
        public float endTrim;
        public float rotation;
        public float startingStartTrim;
        public float startingEndTrim;
        public float startingRotation;
        public float strokeWidth = 5f;
        public double centerRadius;
        public float progress;
        /** Grows from 0 to 1 while the sweep turns into the progress arc. */
        public float resetProgress = 1f;
        public int alpha = 0xFF;

        Ring() {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.SQUARE);
        }

        public void setStartTrim(float startTrim) {
            this.startTrim = startTrim;
        }

        public void invalidate() {
            invalidateSelf();
        }

        /** Applies colour, alpha and stroke to the paint. */
        public void update() {
            paint.setColor(colors[colorIndex % colors.length]);
            paint.setAlpha(alpha);
            paint.setStrokeWidth(strokeWidth);
        }

        void draw(Canvas canvas, Rect bounds) {
            update();
            float radius = centerRadius > 0 ? (float) centerRadius
                    : Math.min(bounds.width(), bounds.height()) / 2f - strokeWidth;
            arcBounds.set(bounds.exactCenterX() - radius, bounds.exactCenterY() - radius,
                    bounds.exactCenterX() + radius, bounds.exactCenterY() + radius);
            float sweep = (endTrim - startTrim) * 360f;
            if (sweep != 0f)
                canvas.drawArc(arcBounds, (startTrim + rotation) * 360f - 90f, sweep, false, paint);
            if (progress > 0f)
                canvas.drawArc(arcBounds, -90f, progress * resetProgress * 360f, false, paint);
        }
    }
}
