/*
 * Draws one colour as a filled square and, while checked, a stroke frame inside its edges whose
 * colour contrasts with the fill. setSwatchColor stores the colour, sets both paints and asks for
 * a redraw. setChecked redraws only when the state actually changes, and toggle goes through it.
 * onDraw paints the fill first and then the frame on top.
 */
package com.soltenia.artflow.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.Checkable;

/** One colour of a ColorPicker: a filled square, framed when checked. */
public class ColorSwatch extends View implements Checkable {

    private final Paint fill = new Paint();
    private final Paint frame = new Paint();
    private int swatchColor;
    private boolean checked;

    public ColorSwatch(Context context) {
        super(context);
        frame.setStyle(Paint.Style.STROKE);
        // The stroke is 3 dp in pixels, so at density 2 it is 6 px wide.
        frame.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    public void setSwatchColor(int color) {
        swatchColor = color;
        fill.setColor(color);
        // The frame stands out from light and dark swatches alike.
        frame.setColor(Color.luminance(color) > 0.5f ? Color.BLACK : Color.WHITE);
        invalidate();
    }

    public int getSwatchColor() {
        return swatchColor;
    }

    @Override
    public void setChecked(boolean checked) {
        if (this.checked != checked) {
            this.checked = checked;
            invalidate();
        }
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(0, 0, getWidth(), getHeight(), fill);
        if (checked) {
            // A stroke is centred on its path, so moving the path in by half the width keeps the
            // whole frame inside the view; a 6 px stroke puts the rectangle at 3 px from each
            // edge.
            float inset = frame.getStrokeWidth() / 2;
            canvas.drawRect(inset, inset, getWidth() - inset, getHeight() - inset, frame);
        }
    }
}
