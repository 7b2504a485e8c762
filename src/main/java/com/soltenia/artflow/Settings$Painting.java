/*
 * A preference fragment for painting settings. onCreate removes pen-related entries according to
 * pen support, pen type, device model and phone layout. The calibration entries reflect whether
 * "calibration_data" exists in the default shared preferences. updateCalibrationSummary refreshes
 * them and is called from onCreate, onResume and resetCalibration, but only when those entries
 * were kept. When palm rejection is turned on without pen support, a one-time warning dialog is
 * shown. The menu matches the other settings fragments.
 */
package com.soltenia.artflow;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

public class Settings$Painting extends PreferenceFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		addPreferencesFromResource(R.xml.settings_painting);
		
		boolean isPhone = (getArguments() != null)
				&& getArguments().getBoolean("com.soltenia.artflow.PHONE_UI", false);
		
		// With pen support, pressure simulation is removed. Pen types other than 4 keep
		// calibration and lose the DirectStylus eraser. Type 4 loses calibration, calibration
		// reset and palm rejection.
		if (PenHelper.isPenSupported(getActivity())) {
			getPreferenceScreen().removePreference(findPreference(
					"pressure_simulation"));
			if (4 != PenHelper.getPenType(getActivity())) {
				getPreferenceScreen().removePreference(findPreference(
						"directstylus_eraser"));
				
				Preference preference = findPreference("calibration");
				// isPhone is passed to the calibration listener, so the listener knows which
				// layout is in use.
				preference.setOnPreferenceClickListener(new CalibrationClickListener(this, isPhone));
				
				preference = findPreference("calibration_reset");
				preference.setOnPreferenceClickListener(new CalibrationResetClickListener(this));
				
				updateCalibrationSummary();
			} else {
				getPreferenceScreen().removePreference(findPreference(
						"calibration"));
				getPreferenceScreen().removePreference(findPreference(
						"calibration_reset"));
				getPreferenceScreen().removePreference(findPreference(
						"palm_rejection"));
				// For type 4, the eraser entry is also removed on devices whose model name
				// contains "shield", compared without case.
				if (Build.MODEL.toLowerCase().contains("shield")) {
					getPreferenceScreen().removePreference(findPreference(
							"directstylus_eraser"));
				}
			}
		} else {
			// Without pen support, pen_only and all calibration and eraser entries are removed,
			// but pressure simulation stays.
			getPreferenceScreen().removePreference(findPreference(
					"pen_only"));
			getPreferenceScreen().removePreference(findPreference(
					"calibration"));
			getPreferenceScreen().removePreference(findPreference(
					"calibration_reset"));
			getPreferenceScreen().removePreference(findPreference(
					"directstylus_eraser"));
		}
		// The null check covers the pen type 4 branch, which has already removed palm_rejection.
		if (isPhone && findPreference("palm_rejection") != null) {
			getPreferenceScreen().removePreference(findPreference(
					"palm_rejection"));
		}
		
		((Settings) getActivity()).setCurrentFragment(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// This is the same condition under which onCreate keeps the calibration entries.
		// updateCalibrationSummary uses both entries, so it must not run when they were removed.
		if (PenHelper.isPenSupported(getActivity())
				&& 4 != PenHelper.getPenType(getActivity())) {
			updateCalibrationSummary();
		}
	}
	
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		// The warning applies only without pen support and only while the palm rejection box is
		// checked.
		if (!PenHelper.isPenSupported(getActivity())
				&& "palm_rejection".equals(preference.getKey())
				&& ((CheckBoxPreference) preference).isChecked()) {
			SharedPreferences preferences = getPreferenceManager().getSharedPreferences();
			// The stored flag limits the warning to the first time the option is turned on.
			if (!preferences.getBoolean("palm_rejection_warning_shown", false)) {
				preferences.edit().putBoolean("palm_rejection_warning_shown", true).apply();
				new PalmRejectionWarningDialog().show(getFragmentManager(), "dialog");
			}
		}
		// With or without the warning, the click still goes to the default handling.
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.add(0, 3, 0, R.string.menu_reset_settings)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		Settings settings = (Settings) getActivity();
		if (settings.licenseChecker != null && settings.licenseChecker.canGetLicense()) {
			menu.add(0, 2, 0, R.string.menu_get_license)
				.setIcon(R.drawable.ic_premium)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
						| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		if (3 == item.getItemId()) {
			new ConfirmResetDialog().show(getFragmentManager(), "dialog");
		}  else if (2 == item.getItemId()) {
			((Settings) getActivity()).initDialogHelper();	
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
	
	void resetCalibration() {
		// Removing the key makes updateCalibrationSummary show the calibrate prompt and disable
		// the reset entry.
		PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().remove("calibration_data").apply();
		updateCalibrationSummary();
	}
	
	void updateCalibrationSummary() {
		// Only the presence of the key decides the state; its content is never read here.
		if (PreferenceManager.getDefaultSharedPreferences(getActivity())
				.contains("calibration_data")) {
			findPreference("calibration").setSummary(R.string.pen_recalibrate);
			findPreference("calibration_reset").setEnabled(true);
		} else {
			findPreference("calibration").setSummary(R.string.pen_calibrate);
			findPreference("calibration_reset").setEnabled(false);
		}
	}
}
