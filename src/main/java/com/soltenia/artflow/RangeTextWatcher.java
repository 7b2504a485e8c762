/*
 * After each text change, parses the field as an integer. It sets an error on the input layout
 * when the text is empty, not a number, below 128 or above maxValue, and clears the error
 * otherwise. The outcome goes to the subclass through onValidated, and text that fails to parse is
 * wiped.
 */
package com.soltenia.artflow;

import android.text.Editable;
import android.text.TextUtils;

import com.google.android.material.textfield.TextInputLayout;

import com.google.android.material.internal.TextWatcherAdapter;

// Validates an entered image dimension and reports whether it is in range
public abstract class RangeTextWatcher extends TextWatcherAdapter {

    public final TextInputLayout inputLayout;
    public final int maxValue;

    public RangeTextWatcher(int maxValue, TextInputLayout inputLayout) {
        this.maxValue = maxValue;
        this.inputLayout = inputLayout;
    }

    @Override
    public void afterTextChanged(Editable s) {

        boolean valid = true;
        // Empty text counts as invalid and gets the wrong-value error.
        if (!TextUtils.isEmpty(s)) {
            try {
                int value = Integer.parseInt(s.toString());
                // Both bounds are inclusive: 128 and maxValue pass, while 127 and maxValue + 1
                // fail.
                if (value < 128) {
                    inputLayout.setError(inputLayout.getResources().getString(R.string.image_size_dialog_size_too_small));
                    valid = false;
                } else if (value > maxValue) {
                    inputLayout.setError(inputLayout.getResources().getString(R.string.image_size_dialog_size_too_large));
                    valid = false;
                } else {
                    inputLayout.setError(null);
                }
            } catch (Throwable t) {
                // Text such as 12a, or a number beyond int range, fails to parse and is wiped
                // along with its spans.
                s.clear();
                s.clearSpans();
                inputLayout.setError(inputLayout.getResources().getString(R.string.image_size_dialog_wrong_value));
                valid = false;
            }
        } else {
            inputLayout.setError(inputLayout.getResources().getString(R.string.image_size_dialog_wrong_value));
            valid = false;
        }

        // If the subclass callback throws, the wrong-value error is shown instead of the exception
        // escaping the watcher.
        try {
            onValidated(valid);
        } catch (Throwable t) {
            inputLayout.setError(inputLayout.getResources().getString(R.string.image_size_dialog_wrong_value));
        }
    }

    /**
     * Receives true only when the text parsed and lies within 128 to maxValue.
     */
    public abstract void onValidated(boolean validated);
}
