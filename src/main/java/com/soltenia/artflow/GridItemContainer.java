/*
 * Works as a grid cell that makes each cell in its GridView row as tall as the row's tallest
 * measured cell. When the view is not activated, it also restarts a background transition.
 */
package com.soltenia.artflow;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.GridView;
import android.widget.RelativeLayout;

public class GridItemContainer extends RelativeLayout {

	public GridItemContainer(Context context) {
		super(context);
	}
	
	public GridItemContainer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public GridItemContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// This applies only when the view is not activated and the current state drawable is a
		// TransitionDrawable. Padding is zeroed, then the transition restarts and runs over the
		// long-press timeout.
		if (!isActivated() 
				&& getBackground() instanceof StateListDrawable) {
			StateListDrawable sld = (StateListDrawable) getBackground();
			if (sld.getCurrent() instanceof TransitionDrawable) {
				TransitionDrawable td = (TransitionDrawable) sld.getCurrent();
				// reset drawables effects
				setPadding(0, 0, 0, 0);
				td.resetTransition();
				td.startTransition(ViewConfiguration.getLongPressTimeout());
			}
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		
		// Outside a GridView the normal measurement stands.
		if (getParent() instanceof GridView) {
			GridView gv = (GridView) getParent();
			if (gv != null) {
				int numColumns = gv.getNumColumns();
				
				// Adjust all rows' heights
				int ourIndex = gv.indexOfChild(this);
				// At index 7 with 3 columns, the row is 2, and the loop below scans cells 6 to 8,
				// capped by the child count. Cells not yet measured in this pass count with their
				// previous measured heights.
				int rowIndex = ourIndex / numColumns;
				int h = getMeasuredHeight();
				for (int r = rowIndex * numColumns, m = Math.min((rowIndex + 1) * numColumns, gv.getChildCount()); r < m; r++) {
					h = Math.max(h, gv.getChildAt(r).getMeasuredHeight());
				}
				// A taller cell exists, so this cell is measured again at that height. An EXACTLY
				// spec keeps its given size, and AT_MOST caps the height at the available size.
				if (h != getMeasuredHeight()) {
					final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
					final int desiredHeight;
					final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

					switch (heightMode) {
						case MeasureSpec.EXACTLY:
							// Fixed position child vertical size, no need to calculate
							break;
						case MeasureSpec.UNSPECIFIED:
							desiredHeight = h;
							super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(desiredHeight, MeasureSpec.EXACTLY));
							break;
						case MeasureSpec.AT_MOST:
							desiredHeight = h;
							super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Math.min(desiredHeight, heightSize), MeasureSpec.EXACTLY));
							break;
					}
				} else {
					// This item is the tallest in its row; stretch the preceding items
					for (int i = rowIndex * numColumns; i < ourIndex; i++) {
						// Only cells before this one are revisited; cells after it stretch
						// themselves when they are measured.
						View c = gv.getChildAt(i);
						if (c.getMeasuredHeight() < h) {
							c.requestLayout(); // force re-measure
							c.measure(MeasureSpec.makeMeasureSpec(c.getMeasuredWidth(), MeasureSpec.EXACTLY), 
									MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
							// Cells in one row share a top, so each stretched cell takes this
							// cell's top and height h.
							c.layout(c.getLeft(), getTop(), c.getRight(), getTop() + h);
						}
					}
				}
			}
		}
	}
}
