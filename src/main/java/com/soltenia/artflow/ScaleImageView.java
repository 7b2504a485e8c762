/*
 * An ImageView that sizes itself to keep its drawable's aspect ratio, then lets the parent's
 * measure spec decide which side is driven. onMeasure fits to the width whenever the width has any
 * bound and scales the height to match; it fits to the height only when the width is unspecified.
 * The constructors start with CENTER_INSIDE, but a width-driven measure switches the view to
 * CENTER_CROP, and that setting stays for later draws.
 */
package com.soltenia.artflow;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * Auto scale to fit size.
 */
public class ScaleImageView extends ImageView {

    public ScaleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setScaleType(ScaleType.CENTER_INSIDE);
    }

    public ScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.CENTER_INSIDE);
    }

    public ScaleImageView(Context context) {
        super(context);
        setScaleType(ScaleType.CENTER_INSIDE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        boolean widthFixed;

        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Width takes priority. A bounded width, whether EXACTLY or AT_MOST, is enough to pick
        // width fitting, even when the height is also bounded. When both modes are UNSPECIFIED
        // there is nothing to scale against, so the view throws.
        if ((widthMode == MeasureSpec.EXACTLY) || (widthMode == MeasureSpec.AT_MOST)) {
            widthFixed = true;
        } else if ((heightMode == MeasureSpec.EXACTLY) || (heightMode == MeasureSpec.AT_MOST)) {
            widthFixed = false;
        } else {
            throw new IllegalStateException("width or height needs to be set to match_parent or a specific dimension");
        }

        // With no drawable or a zero intrinsic width, the ratio below would divide by zero, so
        // plain ImageView measuring is used instead.
        if ((getDrawable() == null) || (getDrawable().getIntrinsicWidth() == 0)) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        if (widthFixed) {
            // width is fixed, fit to width & scale the height
            int width = getDrawable().getIntrinsicWidth();
            int height = getDrawable().getIntrinsicHeight();
            // Worked example: widthSize 300 with a 200x100 drawable gives ceil(300*100/200) = 150.
            // Rounding up avoids losing a pixel row.
            int scaledHeight = (int) Math.ceil((double) widthSize * height / width);
            // A positive height bound that is smaller than the scaled height makes the width
            // shrink instead. For example, heightSize 120 with the case above gives 150 > 120, so
            // width = 120*200/100 = 240 and the height stays 120. A heightSize of 0 applies no
            // cap.
            if (heightSize > 0 && scaledHeight > heightSize) {
                widthSize = heightSize * width / height;
            } else {
                heightSize = scaledHeight;
            }
            setScaleType(ScaleType.CENTER_CROP);
            setMeasuredDimension(widthSize, heightSize);

        } else {
            // only the height is fixed -- fit to height and scale width
            int paddingVertical = 0;
            // The grandparent is treated as a RelativeLayout, and its top and bottom padding are
            // taken off the measured height only.
            if(getParent() != null && getParent().getParent() != null) {
                paddingVertical += ((RelativeLayout) getParent().getParent()).getPaddingTop();
                paddingVertical += ((RelativeLayout) getParent().getParent()).getPaddingBottom();
            }
            // The width comes from the full heightSize, before padding is removed. For example,
            // heightSize 400 with a 200x100 drawable gives width 800 and height 400 minus the
            // padding.
            setMeasuredDimension(getDrawable().getIntrinsicWidth() * heightSize / getDrawable().getIntrinsicHeight(), heightSize
                    - paddingVertical);
        }
    }
}
