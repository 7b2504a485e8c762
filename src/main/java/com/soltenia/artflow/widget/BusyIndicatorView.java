/*
 * An ImageView that hosts a CircularProgressDrawable spinner, reading spinner color, circle color,
 * ring radius and stroke width from styled attributes, with the theme's accent color as the
 * default spinner color. Each layout sizes the ring to the smaller measured dimension, installs an
 * elevated oval background when none is set, pushes the color scheme into the ring and starts the
 * spinner while visible. Attaching, detaching and visibility changes stop the drawable and restart
 * it as needed. setImageDrawable and setImageResource are overridden to do nothing, so the spinner
 * cannot be swapped through them. setProgress clamps the ring's progress and may first run an arc
 * reset animation on the host view.
 */
package com.soltenia.artflow.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import androidx.annotation.ColorRes;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.soltenia.artflow.R;
import com.soltenia.artflow.Styleables;

import androidx.appcompat.widget.TintTypedArray;

/**
 * Circular progress spinner drawn over an optional circle background.
 */
public class BusyIndicatorView extends ImageView
{

    public Animation.AnimationListener animationListener;

    public final int strokeWidth;

    /**
     * Radius of the spinner ring, or a non-positive value to derive it from the size.
     */
    public final int radius;

    /**
     * The spinner assigned to this class.
     */
    public final CircularProgressDrawable spinnerDrawable;

    /**
     * The size of the indicator
     */
    public int diameter;

    /**
     * The padding for drawing the shadow around the background
     */
    public int shadowPadding;

    /**
     * Circle drawable used as the background
     */
    public ShapeDrawable backgroundCircle;

    /**
     * The default color scheme (black).
     */
    public int[] colorScheme = new int[]{0xFF000000};

    /**
     * Color of the background circle
     */
    public final int circleColor;

    public BusyIndicatorView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // Attribute indices as used below: 0 is the spinner color, 1 the circle color, 2 the ring
        // radius and 3 the stroke width.
        TypedArray attrArray = context.obtainStyledAttributes(attrs,
                Styleables.busyIndicatorAttrs, 0, 0);

        float density = this.getContext().getResources().getDisplayMetrics().density;
        circleColor = attrArray.getColor(1, 0xFFFAFAFA);

        // Reads the theme's colorAccent as the fallback spinner color, and recycles the array in
        // finally even if reading fails.
        TintTypedArray themeAttrs = TintTypedArray.obtainStyledAttributes(
                context, null, new int[]{R.attr.colorAccent});

        int defColor;
        try
        {
            defColor = themeAttrs.getColor(0, 0xFF000000);
        } finally {
            themeAttrs.recycle();
        }
        colorScheme = new int[]{attrArray.getColor(0, defColor)};

        radius = attrArray.getDimensionPixelOffset(2, -1);
        // The default stroke is 4dp rounded to the nearest pixel. For example, at density 2.75 it
        // is 11.5 truncated to 11 px.
        strokeWidth = attrArray.getDimensionPixelOffset(3, (int)(4f * density + 0.5f));

        attrArray.recycle();

        spinnerDrawable = new CircularProgressDrawable(this);

        // Goes to super because this class's own setImageDrawable ignores every call.
        super.setImageDrawable(spinnerDrawable);
    }

    /**
     * @return The last set progress of this view.
     */
    public float getProgress()
    {
        return spinnerDrawable.ring.progress;
    }

    @Override
    public int getVisibility()
    {
        return super.getVisibility();
    }

    @Override
    public final void onAnimationEnd()
    {
        super.onAnimationEnd();
        if (animationListener != null)
        {
            animationListener.onAnimationEnd(getAnimation());
        }
    }

    @Override
    public final void onAnimationStart()
    {
        super.onAnimationStart();
        if (animationListener != null)
        {
            animationListener.onAnimationStart(getAnimation());
        }
    }

    @Override
    public final void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // The spinner is stopped and only synced with visibility here. The requested layout runs
        // onLayout, which starts the spinner again if the view is visible.
        if (spinnerDrawable != null)
        {
            spinnerDrawable.stop();
            spinnerDrawable.setVisible(getVisibility() == VISIBLE, false);
            this.requestLayout();
        }
    }

    @Override
    public final void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        if (spinnerDrawable != null)
        {
            spinnerDrawable.stop();
            spinnerDrawable.setVisible(false, false);
        }
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        // The stroke width doubles as the inset between the view's edge and the ring.
        int offset = strokeWidth;
        CircularProgressDrawable drawable = spinnerDrawable;
        super.onLayout(changed, left, top, right, bottom);

        float density = this.getContext().getResources().getDisplayMetrics().density;
        // If the view is not measured yet, diameter falls back to 56 times the truncated density.
        // For example, density 2.75 gives 2 × 56 = 112 px.
        diameter = Math.min(getMeasuredWidth(), getMeasuredHeight());
        if (diameter <= 0)
        {
            diameter = (int)density * 56;
        }

        // The circle background and its shadow padding are created only while no background
        // exists, so this happens once. onMeasure sees shadowPadding as 0 until then.
        if (getBackground() == null)
        {
            shadowPadding = (int)(3.5f * density);
            backgroundCircle = new ShapeDrawable(new OvalShape());
            ViewCompat.setElevation(this, density * 4.0f);
            backgroundCircle.getPaint().setColor(circleColor);
            setBackground(backgroundCircle);
        }
        int[] colors = this.colorScheme;
        CircularProgressDrawable.Ring ring = drawable.ring;
        ring.colors = colors;
        ring.colorIndex = 0;
        double x = diameter;
        double y = diameter;
        // Example: with diameter 112, stroke 11 and no positive radius attribute, r is 56 − 11 =
        // 45.
        double r = radius <= 0 ? (diameter / 2 - offset) : radius;
        drawable.setGeometry(x, y, r, offset);
        // ImageView ignores re-setting the drawable it already holds, so clearing it first makes
        // it take the spinner again and recompute its bounds for the new size.
        if (changed)
        {
            super.setImageDrawable(null);
            super.setImageDrawable(spinnerDrawable);
        }
        ring.alpha = 0xFF;
        // Runs on every layout, so a visible spinner is started again after each pass.
        if (getVisibility() == VISIBLE)
        {
            drawable.start();
        }
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Grows each side by the shadow padding. For example, 3.5dp at density 2 gives 7 px, so 14
        // px is added to both width and height.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getMeasuredWidth() + shadowPadding * 2,
                getMeasuredHeight() + shadowPadding * 2);
    }

    public void setAnimationListener(Animation.AnimationListener listener)
    {
        animationListener = listener;
    }

    @Override
    public void setBackgroundColor(@ColorRes int colorRes)
    {
        // The argument is resolved as a color resource id and is applied only when the background
        // is the circle ShapeDrawable. Otherwise the call does nothing.
        if (getBackground() instanceof ShapeDrawable)
        {
            int color = ContextCompat.getColor(getContext(), colorRes);
            ((ShapeDrawable)getBackground()).getPaint().setColor(color);
        }
    }

    /**
     * Set the colors used in the CircularProgressDrawable animation.
     *
     * @param colors An array of ARGB colors to use in the CircularProgressDrawable animation.
     */
    public void setColorSchemeColors(int... colors)
    {
        // Resetting colorIndex makes the ring's color cycling restart at the first new color.
        // onLayout reapplies colorScheme on every pass.
        this.colorScheme = colors;
        CircularProgressDrawable d = spinnerDrawable;
        if (d != null)
        {
            CircularProgressDrawable.Ring ring = d.ring;
            ring.colors = colors;
            ring.colorIndex = 0;
        }
    }

    public void setColorSchemeResources(int... colorResIds)
    {
        Resources res = getResources();
        int[] colors = new int[colorResIds.length];
        for (int i = 0; i < colorResIds.length; i++)
        {
            colors[i] = res.getColor(colorResIds[i]);
        }
        setColorSchemeColors(colors);
    }

    @Override
    public final void setImageDrawable(Drawable drawable) { }

    @Override
    public final void setImageResource(@androidx.annotation.DrawableRes int resId) { }

    @Override
    public final void setImageURI(Uri uri)
    {
        super.setImageURI(uri);
    }

    /**
     * Update the progress the spinner represents
     *
     * @param progress value clamped to 0..1
     */
    public void setProgress(float progress)
    {
        CircularProgressDrawable d = spinnerDrawable;
        // When the drawable is flagged ready to reset, the current trims and rotation become the
        // starting values. The running animation is cancelled, and a 333 ms decelerating
        // ArcResetAnimation runs on the host view toward the current rotation plus the drawable's
        // rotation divided by 360.
        if (d.readyToReset)
        {
            d.readyToReset = false;
            CircularProgressDrawable.Ring ring = d.ring;
            ring.startingStartTrim = ring.startTrim;
            ring.startingEndTrim = ring.endTrim;
            ring.startingRotation = ring.rotation;

            d.currentAnimation.cancel();

            Animation nextAnim = new ArcResetAnimation(d, ring,
                    ring.startingRotation + d.rotation / 360.0f);
            nextAnim.setInterpolator(new DecelerateInterpolator(1.5f));
            nextAnim.setDuration(333L);
            nextAnim.setAnimationListener(new ArcResetListener(ring));
            d.currentAnimation = nextAnim;
            d.hostView.startAnimation(d.currentAnimation);
        }
        CircularProgressDrawable.Ring ring = d.ring;
        // Clamps the value to 0..1, so 1.4 becomes 1.0 and −0.2 becomes 0, before the ring is
        // updated and redrawn.
        ring.progress = Math.max(Math.min(progress, 1.0f), 0.0f);
        ring.update();
        d.invalidateSelf();
    }

    @Override
    public void setVisibility(int visibility)
    {
        super.setVisibility(visibility);
        CircularProgressDrawable drawable = spinnerDrawable;
        if (drawable != null)
        {
            drawable.setVisible(visibility == VISIBLE, false);

            switch (visibility)
            {
                case ImageView.VISIBLE:
                    // A running spinner is stopped first so that becoming visible always starts it
                    // from the beginning.
                    if (drawable.isRunning())
                    {
                        drawable.stop();
                    }
                    drawable.start();
                    break;
                default:
                    drawable.stop();
                    break;
            }
        }
    }
}
