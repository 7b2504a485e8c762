/*
 * Grid of color swatches built once in the constructor from XML attributes: a color array
 * resource, a column count, a swatch size and a padding. Colors are laid out in reading order into
 * table rows, with margins only between swatches, and every swatch shares one click listener.
 * setColor checks each swatch whose color matches and getColor returns the first checked swatch's
 * color, so the swatches' checked state is the picker's only selection state.
 */
package com.soltenia.artflow.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.soltenia.artflow.R;

import java.util.Arrays;

public class ColorPicker extends TableLayout {
    /**
     * Same order as the loaded colors.
     */
    ColorSwatch[] swatches;
    ColorChangeListener listener;

    public ColorPicker(Context context) {
        this(context, null);
    }

    public ColorPicker(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public ColorPicker(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet);
        final TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.ColorPicker);
        final int[] colors = loadColors(typedArray.getResourceId(R.styleable.ColorPicker_pickerColors, 0));
        // Columns default to the color count, which gives a single row.
        final int columns = typedArray.getInteger(R.styleable.ColorPicker_pickerColumns, colors.length);
        // Ceiling division: 10 colors in 4 columns gives 2 + 1 = 3 rows, the last holding 2
        // swatches.
        final int rows = colors.length / columns + (colors.length % columns > 0? 1: 0);
        final int swatchSize = typedArray.getDimensionPixelSize(R.styleable.ColorPicker_pickerSwatchSize, dpToPx(48));
        final int swatchPad = typedArray.getDimensionPixelSize(R.styleable.ColorPicker_pickerSwatchPadding, dpToPx(8));
        typedArray.recycle();
        swatches = new ColorSwatch[colors.length];
        int c = 0;
        for (int j = 0; j < rows; j++) {
            TableRow tableRow = new TableRow(context);
            for (int k = 0; k < columns; k++, c++) {
                // Guards the last, partly filled row; c keeps counting past the end but is not
                // used again.
                if (c < colors.length) {
                    // Only swatches after the first in a row or column get a margin, so the grid's
                    // outer edges have no gap.
                    final int topPad = j > 0? swatchPad: 0;
                    final int leftPad = k > 0? swatchPad: 0;
                    final TableRow.LayoutParams layoutParams =
                            new TableRow.LayoutParams(swatchSize, swatchSize);
                    layoutParams.setMargins(leftPad, topPad, 0, 0);
                    swatches[c] = new ColorSwatch(context);
                    swatches[c].setSwatchColor(colors[c]);
                    swatches[c].setOnClickListener(swatchClickListener);
                    tableRow.addView(swatches[c], layoutParams);
                }
            }
            final LayoutParams tableLayoutParams =
                    new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            addView(tableRow, tableLayoutParams);
        }
    }

    public void setColor(int color) {
        for (ColorSwatch swatch: swatches) {
            // Any number of swatches may match; a color not in the list unchecks them all.
            swatch.setChecked(color == swatch.getSwatchColor());
        }
    }

    public int getColor() {
        // 0 when nothing is checked, the same int as transparent black, so the two cannot be told
        // apart.
        int color = 0;
        for (ColorSwatch swatch: swatches) {
            if (swatch.isChecked()) {
                color = swatch.getSwatchColor();
                break;
            }
        }
        return color;
    }

    private int[] loadColors(int resId) {
        int[] data;
        // Layout previews get seven placeholder swatches of -1, which is opaque white.
        if (isInEditMode()) {
            data = new int[7];
            Arrays.fill(data, -1);
        } else {
            final TypedArray typedArray  = getResources().obtainTypedArray(resId);
            data = new int[typedArray.length()];
            for (int i = 0; i < data.length; i++) {
                // Entries that hold no color fall back to -1.
                data[i] = typedArray.getColor(i, -1);
            }
            typedArray.recycle();
        }
        return data;
    }

    private int dpToPx(float dp) {
        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
    }

    /**
     * Field initializers run after the superclass constructor and before the constructor body, so
     * this listener exists when the swatches are wired to it.
     */
    private View.OnClickListener swatchClickListener = new SwatchClickListener(this);
}
