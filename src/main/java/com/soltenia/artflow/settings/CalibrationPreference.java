/*
 * Settings row that summarizes stylus calibration state stored under
 * "local.pen_calibration_data_map" in LocalSettings and offers a reset button. The summary and the
 * button's visibility are recomputed from that key on each read or bind, and the reset removes the
 * key and calls notifyChanged so the row redraws.
 */
package com.soltenia.artflow.settings;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import androidx.preference.Preference;

import com.soltenia.artflow.R;

import base.LocalSettings;
import androidx.preference.PreferenceViewHolder;

/** Special preference used for controlling stylus calibration process */
public class CalibrationPreference extends Preference {

	public final LocalSettings prefs;
	
	public CalibrationPreference(Context context)
	{
		super(context);
		prefs = new LocalSettings(context);
	}

	public CalibrationPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
		prefs = new LocalSettings(context);
	}

	public CalibrationPreference(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		prefs = new LocalSettings(context);
	}

	public CalibrationPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		prefs = new LocalSettings(context);
	}
	
	@Override
	public final CharSequence getSummary()
	{
		// Three outcomes: a null or empty value gives "none", a comma after the first character
		// gives "calibrated" (for example "a,b"), and anything else, such as "a" or ",b", gives
		// "unused".
		String data = prefs.localPrefs.getString("local.pen_calibration_data_map", null);
		if (TextUtils.isEmpty(data)) {
			return getContext().getString(R.string.pen_calibration_summary_none);
		}
		if (data.indexOf(',') > 0) {
			return getContext().getString(R.string.pen_calibration_summary_calibrated);
		}
		return getContext().getString(R.string.pen_calibration_summary_unused);
	}

	@Override
	public final void onBindViewHolder(PreferenceViewHolder holder)
	{
		super.onBindViewHolder(holder);
		
		View imageButton = holder.findViewById(R.id.calibration_reset_button);
		// The reset button shows only when some calibration data is stored.
		imageButton.setVisibility(TextUtils.isEmpty(
			prefs.localPrefs.getString("local.pen_calibration_data_map", null)) ? View.GONE : View.VISIBLE);
		imageButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public final void onClick(View v)
			{
				// reset stylus calibration parameters to their initial state
				Context context = CalibrationPreference.this.getContext();
				PreferenceManager.getDefaultSharedPreferences(context);
				// apply writes the removal asynchronously; notifyChanged then rebinds the row so
				// the summary and the button reflect the change.
				context.getSharedPreferences("local_settings.prefs", Context.MODE_PRIVATE).edit()
					.remove("local.pen_calibration_data_map").apply();
				notifyChanged();
			}
		});
	}

	/**
	 * Opened to the settings screen, which refreshes the row on resume.
	 */
	@Override
	public final void notifyChanged()
	{
		super.notifyChanged();
	}
}
