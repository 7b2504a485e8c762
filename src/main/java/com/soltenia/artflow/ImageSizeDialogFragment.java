/*
 * Dialog for choosing the width and height of a new image, keeping two text fields, a preview
 * layout, a slider and an aspect-lock button in step. onActivityCreated wires the views to shared
 * fields: the validity flags, the maximum sizes and lockedAspect. Text watchers validate each
 * field and call updateDialogState, which enables the positive and lock buttons only when both
 * fields are valid and then pushes the size to the preview and the slider. setSizeText clamps
 * values before writing them. Instance state keeps the typed size and the lock ratio so a
 * recreated dialog resumes them.
 */
package com.soltenia.artflow;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.soltenia.artflow.widget.ImageLayoutView;
import com.soltenia.util.AlertDialogFragment;
import com.google.android.material.slider.Slider;
import com.google.android.material.textfield.TextInputLayout;

import androidx.appcompat.content.res.AppCompatResources;

public class ImageSizeDialogFragment extends AlertDialogFragment {

    /**
     * The smallest accepted side in pixels and the floor that setSizeText clamps to.
     */
    private static final int IMAGE_MIN_DIMENSION = 128;
    private static final int IMAGE_DEFAULT_DIMENSION = 128;
    /**
     * The slider runs from 0 to 100 and shows the current pixel count as a percentage of the way
     * from the minimum area to the maximum area.
     */
    private static final float IMAGE_MAX_PIXELS_SLIDER_VALUE = 100f;

    /**
     * The max-size argument must hold a Size; the default-size argument may be absent, in which
     * case the display size is used.
     */
    private static final String ARG_NEW_IMAGE_SIZE_MAX = " arg_new_image_size_max";
    private static final String ARG_NEW_IMAGE_SIZE = "arg_new_image_size";

    private static final String STATE_NEW_IMAGE_IMAGE_WIDTH = "state_new_image_image_width";
    private static final String STATE_NEW_IMAGE_IMAGE_HEIGHT = "state_new_image_image_height";
    private static final String STATE_NEW_IMAGE_LOCKED_ASPECT = "state_new_image_locked_aspect";

    public ImageLayoutView imageLayout;
    public TextInputLayout widthInput;
    public TextInputLayout heightInput;
    public Slider sizeSlider;

    public int maxWidth;
    public int maxHeight;

    /**
     * Set by the text watchers; both must be true to enable the buttons and to update the preview
     * and the slider.
     */
    public boolean widthValid = false;
    public boolean heightValid = false;

    /**
     * Width divided by height while the lock is on; -1 means unlocked, so checks test for > 0 or <
     * 0.
     */
    public double lockedAspect = -1;

    public static final class EmptyClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // eat the event
        }
    }

    public static final class Builder extends AlertDialogFragment.Builder<Builder> {

        public Builder(Activity activity) {
            super(activity);
        }
    }

    @Override
    public final boolean isImageSizeDialog() {
        return true;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final View layout = customView;
        imageLayout = (ImageLayoutView) layout.findViewById(R.id.dialog_image_size_layout);
        widthInput = (TextInputLayout) layout.findViewById(R.id.dialog_image_size_width);
        heightInput = (TextInputLayout) layout.findViewById(R.id.dialog_image_size_height);
        layout.findViewById(R.id.dialog_image_size_separator).setVisibility(View.GONE);
        widthInput.setHintAnimationEnabled(false);
        heightInput.setHintAnimationEnabled(false);
        sizeSlider = (Slider) layout.findViewById(R.id.dialog_image_size_slider);
        sizeSlider.setValueFrom(0f);
        sizeSlider.setValueTo(IMAGE_MAX_PIXELS_SLIDER_VALUE);
        Size argSize = getArguments().getParcelable(ARG_NEW_IMAGE_SIZE_MAX);
        maxWidth = argSize.width;
        maxHeight = argSize.height;
        imageLayout.setContentSize(maxWidth, maxHeight);
        imageLayout.setOnImageSizeChangedListener((w, h) -> setSizeText(w, h));
        imageLayout.setOnClickListener(new EmptyClickListener());
        // While locked, a valid width sets height to width / lockedAspect, truncated, so aspect
        // 1.5 with width 900 writes 600. Width counts as invalid if that height falls outside 128
        // to maxHeight. Writing the height fires the height watcher, which sets heightValid.
        widthInput.getEditText().addTextChangedListener(new RangeTextWatcher(maxWidth, widthInput) {
            @Override
            public final void onValidated(boolean valid) {
                if (lockedAspect > 0) {
                    if (valid) {
                        int width = getInputWidth();
                        int newHeight = (int)(width / lockedAspect);
                        if (newHeight >= IMAGE_MIN_DIMENSION && newHeight <= maxHeight) {
                            widthValid = true;
                            heightInput.getEditText().setText(String.valueOf(newHeight));
                        } else {
                            widthValid = false;
                        }
                        updateDialogState();
                    } else {
                        widthValid = false;
                        updateDialogState();
                    }
                } else {
                    widthValid = valid;
                    updateDialogState();
                }
            }
        });
        widthInput.getEditText().setOnEditorActionListener(new ImageSizeWidthEditorListener(this));
        heightInput.getEditText().addTextChangedListener(new RangeTextWatcher(maxHeight, heightInput) {
            @Override
            public final void onValidated(boolean valid) {
                heightValid = valid;
                updateDialogState();
            }
        });
        heightInput.getEditText().setOnEditorActionListener(new ImageSizeHeightEditorListener(this));
        sizeSlider.addOnChangeListener(new ImageSizeSliderListener(this));
        layout.findViewById(R.id.dialog_image_size_aspect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Locking captures the current ratio with float division, for example 1920/1080 ≈
                // 1.778 rather than a truncated 1. The height field stays disabled while locked
                // because height then follows width.
                ImageView imageView = (ImageView) ((AlertDialog)getDialog()).findViewById(R.id.dialog_image_size_aspect);
                if (lockedAspect < 0) {
                    imageView.setImageDrawable(AppCompatResources.getDrawable(getActivity(), R.drawable.ic_baseline_lock_24));
                    lockedAspect = (float)getInputWidth() / getInputHeight();
                } else {
                    imageView.setImageDrawable(AppCompatResources.getDrawable(getActivity(), R.drawable.ic_baseline_lock_open_24));
                    lockedAspect = -1;
                }
                updateDialogState();
                heightInput.getEditText().setEnabled(lockedAspect < 0);
                imageLayout.setLockedAspect(lockedAspect);
            }
        });
        Size defaultSize = getArguments().getParcelable(ARG_NEW_IMAGE_SIZE);
        if (defaultSize == null) {
            defaultSize = GalleryUtils.getDefaultImageSize(getActivity());
        }
        if (savedInstanceState != null) {
            lockedAspect = savedInstanceState.getDouble(STATE_NEW_IMAGE_LOCKED_ASPECT, -1);
            int width = savedInstanceState.getInt(STATE_NEW_IMAGE_IMAGE_WIDTH, defaultSize.width);
            int height = savedInstanceState.getInt(STATE_NEW_IMAGE_IMAGE_HEIGHT, defaultSize.height);
            // Unlocked restore swaps the values when the saved shape disagrees with the current
            // orientation: 1080x1920 saved in portrait comes back as 1920x1080 in landscape.
            // Locked restore keeps the values as they are so the ratio still holds.
            if (lockedAspect <= 0) {
                if ((width < height) != (Configuration.ORIENTATION_PORTRAIT == getResources().getConfiguration().orientation)) {
                    setSizeText(height, width);
                } else {
                    setSizeText(width, height);
                }
            } else {
                heightInput.getEditText().setEnabled(false);
                imageLayout.setLockedAspect(lockedAspect);
                ((ImageView) layout.findViewById(R.id.dialog_image_size_aspect))
                        .setImageDrawable(AppCompatResources.getDrawable(getActivity(), R.drawable.ic_baseline_lock_24));
                setSizeText(width, height);
            }
        } else {
            setSizeText(defaultSize.width, defaultSize.height);
        }
        // Hint animation stays off while the fields are filled in code and is turned back on here.
        updateDialogState();
        widthInput.setHintAnimationEnabled(true);
        heightInput.setHintAnimationEnabled(true);
    }

    public static final int ZERO = 0;

    /**
     * Area of the largest rectangle with the locked ratio that fits inside the maximum. With a
     * 4000x3000 maximum, aspect 2 gives height min(2000, 3000) = 2000 and 8,000,000 pixels, aspect
     * 0.5 gives width 1500 and 4,500,000, and unlocked gives 12,000,000.
     */
    public final int getMaxPixelCount() {
        if (lockedAspect > 0) {
            if (lockedAspect > 1) {
                double lockedHeight = Math.min(this.maxWidth / lockedAspect, this.maxHeight);
                return (int) (lockedHeight * this.maxWidth);
            } else {
                double lockedWidth = Math.min(this.maxHeight * lockedAspect, this.maxWidth);
                return (int) (lockedWidth * this.maxHeight);
            }
        } else {
            return maxWidth * maxHeight;
        }
    }

    /**
     * Text that cannot be parsed, such as an empty field, yields 128 instead of throwing.
     */
    public final int getInputWidth() {
        try {
            return Integer.parseInt(widthInput.getEditText().getText().toString());
        } catch (NumberFormatException e) {
            return IMAGE_DEFAULT_DIMENSION;
        }
    }

    public final int getInputHeight() {
        try {
            return Integer.parseInt(heightInput.getEditText().getText().toString());
        } catch (NumberFormatException e) {
            return IMAGE_DEFAULT_DIMENSION;
        }
    }

    /**
     * Clamps each side into 128 to its maximum: with maxWidth 4000, a width of 5000 becomes 4000
     * and 50 becomes 128. Setting the text fires the watchers, which revalidate the fields.
     */
    public final void setSizeText(int width, int height) {
        width = Math.max(Math.min(width, maxWidth), IMAGE_MIN_DIMENSION);
        height = Math.max(Math.min(height, maxHeight), IMAGE_MIN_DIMENSION);
        widthInput.getEditText().setText(String.valueOf(width));
        heightInput.getEditText().setText(String.valueOf(height));
    }

    public final void updateDialogState() {
        // The dialog is null before it is shown; onStart repeats this call once the buttons exist.
        final AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            View posButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            View lockButton = dialog.findViewById(R.id.dialog_image_size_aspect);
            if (posButton != null) {
                posButton.setEnabled(widthValid && heightValid);
            }
            if (lockButton != null) {
                lockButton.setEnabled(widthValid && heightValid);
            }
            if (widthValid && heightValid) {
                int width = getInputWidth();
                int height = getInputHeight();
                imageLayout.setImageSize(width, height);
                int pixels = width * height;
                int maxPixels = getMaxPixelCount();
                // While locked, the minimum area is the ratio's rectangle whose shorter side is
                // 128, so aspect 2 gives 256*128 = 32768; unlocked, it is 128*128 = 16384.
                int minPixels = lockedAspect > 0 ? (int) (Math.max(IMAGE_MIN_DIMENSION / lockedAspect,
                        lockedAspect * IMAGE_MIN_DIMENSION) * (IMAGE_MIN_DIMENSION)) :
                        IMAGE_MIN_DIMENSION * IMAGE_MIN_DIMENSION;
                // Slider value = (pixels - min) * 100 / (max - min), truncated: unlocked 2000x1500
                // within 4000x3000 gives 2,983,616 * 100 / 11,983,616 ≈ 24.9, so 24.
                sizeSlider.setValue((int) (((float)(pixels - minPixels) * sizeSlider.getValueTo()) / (maxPixels - minPixels)));
            }
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the parsed values, so a field that cannot be parsed is saved as 128.
        int width = getInputWidth();
        int height = getInputHeight();
        outState.putInt(STATE_NEW_IMAGE_IMAGE_WIDTH, width);
        outState.putInt(STATE_NEW_IMAGE_IMAGE_HEIGHT, height);
        outState.putDouble(STATE_NEW_IMAGE_LOCKED_ASPECT, lockedAspect);
    }

    @Override
    public final void onStart() {
        super.onStart();
        updateDialogState();
    }
}
