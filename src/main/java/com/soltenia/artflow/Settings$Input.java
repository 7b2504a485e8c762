/*
 * A preference fragment for input settings that inflates settings_input and removes pen entries
 * that do not fit the detected pen type. It registers itself as the activity's current fragment,
 * and its menu matches the other settings fragments: reset as id 3 and get-license as id 2.
 */
package com.soltenia.artflow;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

public class Settings$Input extends PreferenceFragment {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.settings_input);
		setHasOptionsMenu(true);
		
		// The pen button entry is removed when there is no pen support, and also for pen type 4
		// even when a pen is supported.
		if (!PenHelper.isPenSupported(getActivity())
				|| 4 == PenHelper.getPenType(getActivity())) {
			getPreferenceScreen().removePreference(
					findPreference("pen_button_action"));
		}
		// Only pen type 5 keeps the qcom_digitalpen_offscreen entry.
		if (5 != PenHelper.getPenType(getActivity())) {
			getPreferenceScreen().removePreference(
					findPreference("qcom_digitalpen_offscreen"));
		}
		
		((Settings) getActivity()).setCurrentFragment(this);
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
			// Ids not handled above fall through to the fragment's default handling.
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
}
