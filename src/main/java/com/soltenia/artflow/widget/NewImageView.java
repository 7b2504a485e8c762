/*
 * Lays out a form with a ConstraintLayout that draws two guide lines under its children, placed
 * from child views found by id. dispatchDraw converts each child's position into this layout's
 * coordinates with getRelativeRect. It draws a horizontal line and a vertical line with a 1dp
 * stroke paint, then lets the children draw on top.
 */
package com.soltenia.artflow.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.soltenia.artflow.R;
import util.DensityUtils;

public class NewImageView extends ConstraintLayout {

	public final Paint strokePaint;

	public NewImageView(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
		strokePaint = new Paint();
		strokePaint.setColor(ContextCompat.getColor(getContext(), R.color.new_image_guide));
		strokePaint.setStrokeWidth(DensityUtils.dpToPx(1.0F));
		strokePaint.setStyle(Paint.Style.STROKE);
	}
	
	/**
	 * Finds the centre of the newImage child in this layout's coordinates. The child must be
	 * present, because getRelativeRect dereferences the view it is given.
	 */
	private Point getImageCenter() {
		ImageLayoutView imageView = findViewById(R.id.newImage);
		RectF internal = new RectF(getRelativeRect(imageView));
		return new Point((int)internal.centerX(), (int)internal.centerY());
	}
	
	@Override
	public final void dispatchDraw(Canvas canvas) {
		Point croppedCenter = getImageCenter();
		View rulerLabel = findViewById(R.id.rulerLabel);
		// A missing child gives an empty Rect at 0,0, so the guide ends collapse toward this
		// layout's top-left corner instead of throwing.
		Rect rulerLabelRect = rulerLabel != null ? getRelativeRect(rulerLabel) : new Rect();
		View ruler = findViewById(R.id.rulder);
		Rect rulerRect = ruler != null ? getRelativeRect(ruler) : new Rect();
		View verticalBar = findViewById(R.id.verticalBar);
		Rect verticalRect = verticalBar != null ? getRelativeRect(verticalBar) : new Rect();
		
		// The horizontal guide starts 20dp left of the bar's centre and ends at the ruler's right
		// edge. The vertical guide runs from 20dp below that centre to 6dp below the label's top.
		canvas.drawLine(verticalRect.centerX() - DensityUtils.dpToPx(20.0F), verticalRect.centerY(), rulerRect.right, verticalRect.centerY(), strokePaint);
		canvas.drawLine(verticalRect.centerX(), verticalRect.centerY() + DensityUtils.dpToPx(20.0F), verticalRect.centerX(), rulerLabelRect.top + DensityUtils.dpToPx(6.0F), strokePaint);
		
		// Drawing the lines before super places them beneath the children.
		super.dispatchDraw(canvas);
	}
	
	/**
	 * Subtracting the two screen positions works for views nested at any depth, unlike getLeft and
	 * getTop, which are relative to the direct parent. For example, with this layout at (0,200)
	 * and the view at (40,260), the rectangle starts at (40,60).
	 */
	public final Rect getRelativeRect(View view) {
		int myLocation[] = new int[2];
		int viewLocation[] = new int[2];

		getLocationOnScreen(myLocation);
		view.getLocationOnScreen(viewLocation);

		int left = viewLocation[0] - myLocation[0];
		int top = viewLocation[1] - myLocation[1];
		
		return new Rect(left, top, left + view.getWidth(), top + view.getHeight());
	}
	
}
