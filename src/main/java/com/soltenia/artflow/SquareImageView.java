/*
 * Image view that measures itself as a square, taking the side from the width when the width is
 * bounded and otherwise from the height, and centres its image inside without enlarging it.
 */
package com.soltenia.artflow;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SquareImageView extends ImageView {
    public SquareImageView(Context context) {
        super(context);
        setScaleType(ScaleType.CENTER_INSIDE);
    }

    public SquareImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setScaleType(ScaleType.CENTER_INSIDE);
    }

    public SquareImageView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        setScaleType(ScaleType.CENTER_INSIDE);
    }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        final int wmode = MeasureSpec.getMode(widthSpec);
        final int hmode = MeasureSpec.getMode(heightSpec);
        final int width = MeasureSpec.getSize(widthSpec);
        final int height = MeasureSpec.getSize(heightSpec);
        // EXACTLY and AT_MOST both take the full given size, so an AT_MOST width of 300 px gives a
        // 300 x 300 view even when the image is smaller.
        if (wmode == MeasureSpec.EXACTLY || wmode == MeasureSpec.AT_MOST) {
            setMeasuredDimension(width, width);
        } else if (hmode == MeasureSpec.EXACTLY || hmode == MeasureSpec.AT_MOST) {
            setMeasuredDimension(height, height);
        } else {
            // Reached only when both specs are UNSPECIFIED, since no side length is known then.
            throw new IllegalStateException("width or height needs to be set to match_parent or a specific dimension");
        }
    }
}
