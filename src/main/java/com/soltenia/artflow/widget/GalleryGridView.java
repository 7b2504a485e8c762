/*
 * Shows a RecyclerView grid whose column count follows its measured width. Attributes set the
 * target column width (default 120dp) and the item spacing. The constructor installs a spacing
 * decoration and a grid layout manager, and every measure pass recomputes the span count on that
 * manager.
 */
package com.soltenia.artflow.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.soltenia.artflow.Styleables;
import util.DensityUtils;

public class GalleryGridView extends RecyclerView {

	public int columnWidth = DensityUtils.dpToPxInt(120.0F);
	public int itemSpacing; 
	
	public GalleryGridView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs, 0);
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, Styleables.galleryGridViewAttrs, 0, 0);
			columnWidth = a.getDimensionPixelSize(1, columnWidth);
			itemSpacing = a.getDimensionPixelSize(0, 0);
			a.recycle();
		}
		
		// Negative left and top padding shift the content up and left by one spacing. With
		// clipping off, items in that padding area still draw.
		setPadding(-itemSpacing, -itemSpacing, 0, 0);
		setClipToPadding(false);
		addItemDecoration(new GridSpacingDecoration(this));
		setLayoutManager(new CustomGridLayoutManager(context, attrs, 0, 0));
		setHasFixedSize(true);
	}

	@Override
	public final void childDrawableStateChanged(View child) {
		super.childDrawableStateChanged(child);
		// Redraws only the child's bounds after its drawable state changes, such as on press.
		invalidate(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
	}

	@Override
	public final void onMeasure(int widthSpec, int heightSpec) {
		super.onMeasure(widthSpec, heightSpec);
		int width = getMeasuredWidth();
		
		// Rounds the width divided by the column-plus-spacing size, with a minimum of 2. For
		// example, 1000 px over 320 gives 3.125, so 3 columns, while 500 px gives 1.56, so 2
		// columns.
		int span = Math.max(Math.round((float)width / (columnWidth + itemSpacing)), 2);
		((GridLayoutManager)getLayoutManager()).setSpanCount(span);
	}
	
}
