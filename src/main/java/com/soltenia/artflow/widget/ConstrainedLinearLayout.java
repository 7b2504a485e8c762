/*
 * Caps a LinearLayout's measured size at optional pixel limits taken from layout attributes. The
 * constructor reads maxWidth and maxHeight once. onMeasure passes each incoming spec through
 * clampMeasureSpec before the normal LinearLayout measuring runs, so the layout and its children
 * are measured within the reduced bounds.
 */
package com.soltenia.artflow.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.soltenia.artflow.Styleables;

public class ConstrainedLinearLayout extends LinearLayout {

	public final int maxWidth;
	public final int maxHeight;
	
	public ConstrainedLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
		
		TypedArray typedArray = context.obtainStyledAttributes(attrs, Styleables.constrainedLinearLayoutAttrs, 0, 0);
		// A missing attribute yields -1, and clampMeasureSpec only acts on positive limits, so -1
		// means no limit.
		maxWidth = typedArray.getDimensionPixelSize(0, -1);
		maxHeight = typedArray.getDimensionPixelSize(1, -1);
		typedArray.recycle();
	}

	@Override
	public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		widthMeasureSpec = clampMeasureSpec(widthMeasureSpec, maxWidth);
		heightMeasureSpec = clampMeasureSpec(heightMeasureSpec, maxHeight);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	public static int clampMeasureSpec(int measureSpec, int maxLength) {
		// A limit of zero or below returns the spec unchanged.
		if (maxLength > 0) {
			int size = MeasureSpec.getSize(measureSpec);
			int mode = MeasureSpec.getMode(measureSpec);
			switch (mode) {
			case MeasureSpec.AT_MOST:
				measureSpec = MeasureSpec.makeMeasureSpec(Math.min(size, maxLength), MeasureSpec.AT_MOST);
				break;
			case MeasureSpec.UNSPECIFIED:
				// An unbounded parent becomes a bound. For example, with a limit of 300 px the
				// layout may be at most 300 px instead of any size.
				measureSpec = MeasureSpec.makeMeasureSpec(maxLength, MeasureSpec.AT_MOST);
				break;
			case MeasureSpec.EXACTLY:
				// EXACTLY keeps its mode but shrinks. For example, exactly 500 with a limit of 300
				// becomes exactly 300.
				measureSpec = MeasureSpec.makeMeasureSpec(Math.min(size, maxLength), MeasureSpec.EXACTLY);
				break;
			}
		}
		return measureSpec;
	}
	
}
