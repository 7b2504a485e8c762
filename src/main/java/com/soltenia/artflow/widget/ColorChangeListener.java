package com.soltenia.artflow.widget;

/** Told the colour that a tap on a ColorPicker's swatch has chosen. */
public interface ColorChangeListener {
    void onColorChanged(int color);
}
