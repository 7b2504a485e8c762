package com.soltenia.artflow.widget;

import android.view.View;

/** A tapped swatch becomes the picker's colour, and the picker's listener hears of it. */
final class SwatchClickListener implements View.OnClickListener {

    private final ColorPicker picker;

    SwatchClickListener(ColorPicker picker) {
        this.picker = picker;
    }

    @Override
    public void onClick(View v) {
        int color = ((ColorSwatch) v).getSwatchColor();
        picker.setColor(color);
        if (picker.listener != null) picker.listener.onColorChanged(color);
    }
}
