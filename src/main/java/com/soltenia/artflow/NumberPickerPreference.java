/*
 * Dialog preference that stores an integer picked with a NumberPicker between a minimum and
 * maximum read from XML attributes. The dialog starts at the persisted value, or at
 * android:defaultValue when none is stored. Closing it positively persists the picker's value and
 * notifies the change. The summary is a format string filled with the persisted value.
 */
package com.soltenia.artflow;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

public class NumberPickerPreference extends DialogPreference {

    private NumberPicker picker;
    private int minValue;
    private int maxValue;
    private int defaultValue;
    private String suffix;

    public NumberPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public NumberPickerPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray values = context.obtainStyledAttributes(attrs, R.styleable.NumberPickerPreference);

        // attribute indices: 0 - min value, 1 - max value, 2 - text suffix
        boolean minDefined = values.hasValue(0);
        boolean maxDefined = values.hasValue(1);

        // Both ends are required, so the getInt fallbacks of 1 and 100 are never used.
        if (!minDefined || !maxDefined) {
            throw new IllegalArgumentException("Min and max has to be defined for NumberPickerPreference");
        }

        minValue = values.getInt(0, 1);
        maxValue = values.getInt(1, 100);

        // An empty or reversed range such as 5 to 5 is rejected when the preference is inflated.
        if (maxValue <= minValue) {
            throw new IllegalArgumentException("Invalid range " + minValue + " - " + maxValue);
        }

        suffix = values.getString(2);
        values.recycle();

        final String ANDROID_NAMESPACE = "http://schemas.android.com/apk/res/android";
        // Reads android:defaultValue straight from the XML as an integer, falling back to
        // minValue.
        defaultValue = attrs.getAttributeIntValue(ANDROID_NAMESPACE, "defaultValue", minValue);
    }

    @Override
    protected View onCreateDialogView() {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.number_picker_dialog, null);
        picker = (NumberPicker) v.findViewById(R.id.numberPicker);
        picker.setMaxValue(maxValue);
        picker.setMinValue(minValue);
        picker.setValue(getPersistedInt(defaultValue));
        // The wheel does not wrap from max to min, and a long press steps every 50 ms.
        picker.setWrapSelectorWheel(false);
        picker.setOnLongPressUpdateInterval(50);
        TextView text = (TextView) v.findViewById(R.id.numberPickerText);
        text.setText(getDialogMessage());
        if (suffix != null) {
            TextView message = (TextView) v.findViewById(R.id.numberPickerSuffix);
            message.setText(suffix);
        } else {
            // Without a suffix attribute, the suffix text view is hidden entirely.
            v.findViewById(R.id.numberPickerSuffix).setVisibility(View.GONE);
        }
        return v;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // Cancelling leaves the persisted value untouched.
        if (positiveResult) {
            persistInt(picker.getValue());
            notifyChanged();
        }
    }

    @Override
    public CharSequence getSummary() {
        Integer value = Integer.valueOf(getPersistedInt(defaultValue));
        // The XML summary is used as a format string; e.g. "%d seconds" with 15 stored reads "15
        // seconds".
        return String.format(super.getSummary().toString(), value);
    }
}
