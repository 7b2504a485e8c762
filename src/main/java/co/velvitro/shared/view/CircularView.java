/*
 * Draws a round colour swatch that can be checked. A circle in the set colour (white at first) is
 * drawn, and when the view is selected or checked, a red disc one stroke width larger is drawn
 * under it, showing as a ring. Only the width spec sets the size, so the view is always square.
 */
package co.velvitro.shared.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Checkable;

public class CircularView extends View implements Checkable {
	private final Paint selectedPaint;
	private final Paint fillPaint; 
	private float strokeWidth;
	private int radius;
	private boolean checked;

	public CircularView(Context context) {
		super(context);
		selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		initPaints();
	}
	
	public CircularView(Context context, AttributeSet attr) {
		super(context, attr);
		selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		initPaints();
	}
	
	public CircularView(Context context, AttributeSet attr, int attributeId) {
		super(context, attr, attributeId);		
		selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		initPaints();
	}
	
	private void initPaints() {
		setSelected(false);
		// The ring is 2dp, converted to pixels; at density 2 that is 4 pixels.
		strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
				2, getContext().getResources().getDisplayMetrics());
		fillPaint.setColor(Color.WHITE);
		selectedPaint.setColor(Color.RED);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {		
		// The height spec is ignored: the width's size is used for both sides, plus padding.
		int size = MeasureSpec.getSize(widthMeasureSpec);
		// The radius leaves one stroke of margin. For a size of 100 and a 4-pixel stroke the
		// radius is 46, so the red disc of 50 reaches the edge, and both circles are centred at
		// padding plus 50.
		radius = size / 2 - (int) strokeWidth;
		setMeasuredDimension(
				getPaddingLeft() + size + getPaddingRight(),
				getPaddingTop() + size + getPaddingBottom());
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// Draw a circle with red stroke width
		if (isSelected() || checked) {
			// The red disc is drawn first, and the smaller filled circle drawn next covers all of
			// it but the outer band.
			canvas.drawCircle(getPaddingLeft() + radius + strokeWidth,
					getPaddingTop() + radius + strokeWidth,
					radius + strokeWidth, selectedPaint);
		}
		
		// Draw a circle with the specified color
		canvas.drawCircle(getPaddingLeft() + radius + strokeWidth,
				getPaddingTop() + radius + strokeWidth,
				radius, fillPaint);
	}
	
	/**
	 * Only the inner fill changes; the ring stays red.
	 */
	public void setColor(int color) {
		fillPaint.setColor(color);
		invalidate();
	}
	
	@Override
	public void setChecked(boolean checked) {
		this.checked = checked;
		invalidate();
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void toggle() {
		checked = !checked;
		invalidate();
	}
}
