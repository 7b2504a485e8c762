/*
 * Storage-size slider whose summary shows megabytes below 1000 and gigabytes from 1000 up,
 * inserted into the superclass summary used as a format text.
 */
package com.soltenia.artflow.settings;

import android.content.Context;
import android.util.AttributeSet;

import com.soltenia.preference.SeekBarPreference;

import java.text.DecimalFormat;

public class StorageSizePreference extends SeekBarPreference {
	public static final DecimalFormat SIZE_FORMAT = new DecimalFormat("0.0#GB");

	public StorageSizePreference(Context context) {
		super(context);
	}

	public StorageSizePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public StorageSizePreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public StorageSizePreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
	}

	@Override
	public CharSequence formatValue(int value) {
		// For example, 750 gives "750MB", 1500 gives "1.5GB" and 1234 gives "1.23GB"; the pattern
		// keeps one or two decimals.
		final String suffix = (value < 1000) ? (String.valueOf(value) + "MB") 
				: SIZE_FORMAT.format(value / 1000.0f);
		// super.getSummary is used because getSummary here calls this method.
		return String.format(super.getSummary().toString(), suffix);
	}

	@Override
	public CharSequence getSummary() {
		return formatValue(value);
	}

}
