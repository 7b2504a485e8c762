/*
 * Turns a user's slider move into a new width and height for the image-size dialog. The slider
 * acts as a pixel-count scale from a minimum up to the dialog's maximum pixel count. The aspect
 * ratio comes from the locked aspect when one is set, and otherwise from the current inputs. One
 * side is clamped between 128 and its maximum, and slider changes not made by the user are
 * ignored.
 */
package com.soltenia.artflow;

import com.google.android.material.slider.Slider;

public final class ImageSizeSliderListener implements Slider.OnChangeListener {

    public final ImageSizeDialogFragment imageSizeDialog;

    public ImageSizeSliderListener(ImageSizeDialogFragment imageSizeDialog) {
        this.imageSizeDialog = imageSizeDialog;
    }

    @Override
    public void onValueChange(Slider slider, float value, boolean fromUser) {

        if (fromUser) {

            int w = imageSizeDialog.getInputWidth();
            int h = imageSizeDialog.getInputHeight();
            // Map the slider position to a pixel count between the minimum and maximum size
            long maxSize = imageSizeDialog.getMaxPixelCount();
            long minSize = 128 * 128;
            // With a locked aspect of 2, the minimum is max(64, 256) * 128 = 32768, a 256 by 128
            // image whose short side is 128.
            if (imageSizeDialog.lockedAspect > 0) {
                minSize = (int) (Math.max(
                        128.0 / imageSizeDialog.lockedAspect,
                        128.0 * imageSizeDialog.lockedAspect) * 128.0);
            }

            long pixelCount = (int) ((maxSize - minSize) * value / imageSizeDialog.sizeSlider.getValueTo() + minSize);
            double aspect = imageSizeDialog.lockedAspect > 0 ? imageSizeDialog.lockedAspect : (double) w/h;
            // Adding 0.5 rounds to the nearest pixel: aspect 2 and 32768 pixels give w 256 and h
            // 128.
            w = (int) (Math.sqrt(aspect * pixelCount) + 0.5);
            h = (int) (Math.sqrt(pixelCount / aspect) + 0.5);
            // Only one side is clamped, and the other is recomputed from pixelCount to keep the
            // area; for example, maxWidth 1000 with w 1200 at 480000 pixels gives w 1000 and h
            // 480.
            if (w < 128 || w > imageSizeDialog.maxWidth) {
                w = Math.max(Math.min(w, imageSizeDialog.maxWidth), 128);
                h = (int) (pixelCount / w);
            } else if (h < 128 || h > imageSizeDialog.maxHeight) {
                h = Math.max(Math.min(h, imageSizeDialog.maxHeight), 128);
                w = (int) (pixelCount / h);
            }
            imageSizeDialog.setSizeText(w, h);
        }
    }
}
