/*
 * Displays a clickable RelativeLayout that is always measured as a square by reusing its width
 * spec as the height spec. The constructor also initialises DensityUtils with the context.
 * drawContent exposes the default child drawing so it can be called with any canvas.
 */
package com.soltenia.artflow.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import util.DensityUtils;

public class SquareItemView extends RelativeLayout {
	
	public SquareItemView(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
		setClickable(true);
		DensityUtils.init(context);
	}

	@Override
	public final void drawableStateChanged() {
		super.drawableStateChanged();
	}

	@Override
	public final boolean verifyDrawable(@NonNull Drawable dr) {
		// Also treats a null drawable as belonging to this view, in addition to whatever the
		// superclass recognises.
		return super.verifyDrawable(dr) || dr == null;
	}

	@Override
	public final void onMeasure(int widthSpec, int heightSpec) {
		// width spec used for both dimensions to keep the item square
		super.onMeasure(widthSpec, widthSpec);
	}

	@Override
	public final void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	public final void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
	}
	
	/**
	 * Calls RelativeLayout's dispatchDraw directly and bypasses this class's override, so children
	 * can be drawn onto a caller's canvas.
	 */
	public final void drawContent(Canvas canvas) {
		super.dispatchDraw(canvas);
	}
	
}
