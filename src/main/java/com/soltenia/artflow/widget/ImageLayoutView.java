/*
 * Draws a placeholder drawable sized to an image's share of a square content area and aligned by
 * gravity. Image size, content size and gravity come from attributes or setters, and
 * getInternalRect turns them and the view's current size into the rectangle onDraw paints. When
 * the interactive attribute is true, which is the default, the view becomes focusable and gets a
 * touch listener that is handed this view.
 */
package com.soltenia.artflow.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.soltenia.artflow.R;
import com.soltenia.artflow.Styleables;
import util.DensityUtils;

public class ImageLayoutView extends View {

	public final Drawable placeholderDrawable;
	public OnImageSizeChangedListener imageSizeListener;
	
	public final int gravity;
	
	public int imageWidth = 2560;
	public int imageHeight = 1000;
	
	public int contentWidth = 4096;
	public int contentHeight = 4096;

	public double lockedAspect = -1;
	
	public interface OnImageSizeChangedListener {
		
		void onImageSizeChanged(int width, int height);
		
	}
	
	public ImageLayoutView(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
		
		placeholderDrawable = ContextCompat.getDrawable(context, R.drawable.image_layout_placeholder);
		
		TypedArray a = context.obtainStyledAttributes(attrs, Styleables.imageLayoutViewAttrs, 0, 0);
		gravity = a.getInt(0, 0);
		imageWidth = a.getInteger(2, 0);
		imageHeight = a.getInteger(1, 0);
		// The content area is a square whose side is the larger image dimension. For example, an
		// 800x600 image gives 800x800 content, so the width fills the view and the height gets
		// three quarters.
		contentWidth = imageWidth > imageHeight ? imageWidth : imageHeight;
		contentHeight = imageWidth > imageHeight ? imageWidth : imageHeight;
		invalidate();
		
		boolean interactive = a.getBoolean(3, true);
		if (interactive) {
			setOnTouchListener(new ImageLayoutTouchListener(this));
			setFocusable(true);
			setFocusableInTouchMode(true);
		}
		
		a.recycle();
	}
	
	public RectF getInternalRect() {
		// internal rect
		float minInternal = DensityUtils.dpToPx(10.0F);
		float insets = DensityUtils.dpToPx(0.0F);
		// Scales each view dimension by image over content. For example, in a 400x400 view with
		// 800x600 on 800x800, the rectangle is 400 by 300. insets is zero, so subtracting it
		// changes nothing.
		float rectWidth = (getWidth() - 2 * insets) * imageWidth / contentWidth; 
		float rectHeight = (getHeight() - 2 * insets) * imageHeight / contentHeight;
		// If either side is under 10dp, the smaller side is raised to 10dp and the other is scaled
		// by the saved ratio, so the proportion is kept. For example, 5x20 becomes 10dp x 40dp.
		if (rectWidth < minInternal || rectHeight < minInternal) {
			float ratio = rectWidth / rectHeight;
			if (rectWidth < rectHeight) {
				rectWidth = minInternal;
				rectHeight = rectWidth / ratio;
			} else {
				rectHeight = minInternal;
				rectWidth = ratio * minInternal;
			}
		}
		float spareWidth = (getWidth() - rectWidth);
		float spareHeight = (getHeight() - rectHeight);
		float left, right, top, bottom;
		
		// Any gravity other than the three listed falls to centring. The left and centre branches
		// get right from the spare width, which equals left plus rectWidth, the same extent the
		// right branch uses.
		switch (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
		default:
		case Gravity.CENTER_HORIZONTAL:
			left = spareWidth / 2;
			right = getWidth() - left;
			break;
		case Gravity.LEFT:
			left = insets;
			right = getWidth() - spareWidth + left;
			break;
		case Gravity.RIGHT:
			right = getWidth() - insets;
			left = right - rectWidth;
			break;
		}
		
		// The vertical cases mirror the horizontal ones, with top and bottom in place of left and
		// right.
		switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
		default:
		case Gravity.CENTER_VERTICAL:
			top = spareHeight / 2;
			bottom = getHeight() - top;
			break;
		case Gravity.TOP:
			top = insets;
			bottom = getHeight() - spareHeight + top;
			break;
		case Gravity.BOTTOM:
			bottom = getHeight() - insets;
			top = bottom - rectHeight;
			break;
		}
		return new RectF(left, top, right, bottom);
	}
	
	@Override
	public final void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Nothing is drawn while either image dimension is zero or negative, as it is when the
		// size attributes are absent and read as 0.
		if (imageWidth > 0 && imageHeight > 0) {
			RectF internalRect = getInternalRect();
			// Coordinates are truncated to whole pixels for the drawable bounds.
			placeholderDrawable.setBounds((int)internalRect.left, (int)internalRect.top, (int)internalRect.right, (int)internalRect.bottom);
			placeholderDrawable.draw(canvas);
		}
	}
	
	/**
	 * invalidate makes the next draw recompute the rectangle with the new size. The content size
	 * setter below does the same.
	 */
	public void setImageSize(int width, int height) {
		imageWidth = width;
		imageHeight = height;
		invalidate();
	}

	public void setContentSize(int width, int height) {
		contentWidth = width;
		contentHeight = height;
		invalidate();
	}

	public void setLockedAspect(double ratio) {
		// Stores the ratio only. Unlike the size setters, this does not trigger a redraw.
		lockedAspect = ratio;
	}
	
	public void setOnImageSizeChangedListener(OnImageSizeChangedListener imageSizeListener) {
		this.imageSizeListener = imageSizeListener;
	}

}
