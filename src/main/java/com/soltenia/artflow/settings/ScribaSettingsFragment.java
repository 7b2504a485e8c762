/*
 * Preference fragment that fills its screen from the settings_scriba XML resource, starting at the
 * given root key.
 */
package com.soltenia.artflow.settings;

import android.os.Bundle;

import androidx.preference.PreferenceFragment;

import com.soltenia.artflow.R;

public class ScribaSettingsFragment extends PreferenceFragment {

	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey)
	{
		setPreferencesFromResource(R.xml.settings_scriba, rootKey);
	}
}
