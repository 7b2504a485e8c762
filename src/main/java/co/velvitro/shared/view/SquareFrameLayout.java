/*
 * Keeps the frame square by passing the width spec as the height spec too, so with an exact width
 * of 300 the height is measured as 300.
 */
package co.velvitro.shared.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SquareFrameLayout extends FrameLayout {

	public SquareFrameLayout(Context context) {
		super(context);
	}
	
	public SquareFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public SquareFrameLayout(Context context, AttributeSet attrs, int attributeId) {
		super(context, attrs, attributeId);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);
	}
}
