package com.soltenia.artflow.settings;

import androidx.preference.PreferenceFragment;

public class ScribaSettingsFragment extends PreferenceFragment {

	@Override
	public final void d(String rootKey)
	{
		// The same resource serves every root key; rootKey is passed on unchanged.
		e(2132082694, rootKey);
	}
}
