/*
 * Turns a size-slider position into a pixel count, splits it into width and height by aspect,
 * clamps one side, and writes both to the dialog.
 */
package com.soltenia.artflow;

import com.google.android.material.slider.Slider;

public final class SliderListener implements Slider.OnChangeListener {

    public final NewImageDialogFragment fragment;

    public SliderListener(NewImageDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onValueChange(Slider slider, float value, boolean userOriginated) {
        // Programmatic slider changes are ignored, so writing the fields cannot feed back into
        // this listener.
        if (userOriginated) {
            NewImageDialogFragment d = fragment;
            int inWidth = d.parseWidth();
            int inHeight = d.parseHeight();
            long maxPixels = d.maxPixelCount();
            // With lockedAspect 2: max(64, 256) * 128 = 32768, which keeps the shorter side at
            // 128; an unlocked aspect uses 16384.
            long minPixels = d.lockedAspect > 0
                ? (int) (Math.max(128 / d.lockedAspect, d.lockedAspect * 128) * 128) : 128 * 128;
            // Linear: value 0 gives minPixels, and getValueTo gives maxPixels.
            long pixels = (int) (minPixels + value * (maxPixels - minPixels)
                / d.sizeSlider.getValueTo());
            double aspect = d.lockedAspect > 0 ? d.lockedAspect
                : (double) inWidth / inHeight;
            // For example, 32768 pixels at aspect 2 gives width 256 and height 128.
            int width = (int) (Math.sqrt(pixels * aspect) + 0.5);
            int height = (int) (Math.sqrt(pixels / aspect) + 0.5);
            // Only one side is clamped to [128, max]; the other is recomputed from pixels, so the
            // pixel count is kept rather than the aspect.
            if (width < 128 || width > d.maxWidth) {
                width = Math.max(Math.min(width, d.maxWidth), 128);
                height = (int) (pixels / width);
            } else if (height < 128 || height > d.maxHeight) {
                height = Math.max(Math.min(height, d.maxHeight), 128);
                width = (int) (pixels / height);
            }
            d.setWidthHeightFields(width, height);
        }
    }

}
