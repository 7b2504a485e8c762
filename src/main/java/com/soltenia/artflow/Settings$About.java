/*
 * A preference fragment for the About section of Settings. onCreate inflates settings_about, hands
 * clicks on the license-state entry to a listener, and registers this fragment as the activity's
 * current fragment. The options menu adds a +1 action view when Play services are present and the
 * store is enabled; the button is kept in the activity's plusOneButton so that Settings.onResume
 * can initialize it again, and onDestroy clears it. When the app is unlicensed, purchase (id 1)
 * and get-license (id 2) items may be added, and the error report item (id 5) is added in every
 * case. onOptionsItemSelected dispatches on those ids.
 */
package com.soltenia.artflow;

import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.soltenia.er.ER;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.plus.PlusOneButton;

public class Settings$About extends PreferenceFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// The XML must be inflated before the license-state preference can be found below.
		addPreferencesFromResource(R.xml.settings_about);
		((LicensePreference)
				findPreference("is_licensed_state"))
				.setOnPreferenceClickListener(new LicenseStatePreferenceListener(this));
		
		((Settings) getActivity()).setCurrentFragment(this);
	}
	
	@Override
	public void onDestroy() {
		// Dropping the activity's reference stops Settings.onResume from initializing a button
		// that belongs to this fragment's discarded menu view.
		super.onDestroy();
		((Settings) getActivity()).plusOneButton = null;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		final Settings activity = (Settings) getActivity();
		// Settings.onBuildHeaders puts this flag into every header's arguments. Missing arguments
		// are treated as the tablet layout.
		boolean isPhone = (getArguments() != null)
				&& getArguments().getBoolean("com.soltenia.artflow.PHONE_UI", false);
		
		if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity())
				== ConnectionResult.SUCCESS && !AppHelper.isStoreDisabled(activity)) {
			View plusOneView = LayoutInflater.from(activity).inflate(R.layout.plus_one, null);
			activity.plusOneButton = (PlusOneButton) plusOneView.findViewById(R.id.plus_one);
			activity.plusOneButton.initialize("https://play.google.com/store/apps/details?id=com.soltenia.artflow", 2);
			// Id 4 has no branch in onOptionsItemSelected; clicks reach the item through
			// PlusOneMenuItemListener instead.
			menu.add(0, 4, 0, "").setActionView(plusOneView)
					.setOnMenuItemClickListener(new PlusOneMenuItemListener(this))
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}

		if (!Editor.isLicensed() && !AppHelper.isStoreDisabled(activity)) {
			AccountManager am = (AccountManager) getActivity()
					.getSystemService(Context.ACCOUNT_SERVICE);
			// Purchase is offered only when at least one Google account exists and Play services
			// report SUCCESS.
			if (am.getAccountsByType("com.google").length > 0
					&& GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity())
							== ConnectionResult.SUCCESS) {
				MenuItem item = menu.add(0, 1, 0, R.string.menu_purchase);
				// On the phone layout no action flag is set, so the item falls back to the default
				// overflow placement.
				if (!isPhone) item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}

			// licenseChecker is null unless Settings.onCreate created it, which happens only when
			// the app is unlicensed and the store is enabled.
			if (activity.licenseChecker != null && activity.licenseChecker.canGetLicense()) {
				MenuItem item = menu.add(0, 2, 0, R.string.menu_get_license)
						.setIcon(R.drawable.ic_premium);
				if (!isPhone) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
							| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
				} else {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				}
			}
		}
		
		menu.add(0, 5, 0, R.string.menu_error_report)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		
		LicensePreference preference =
				(LicensePreference) findPreference("is_licensed_state");
		// The license state shown is refreshed each time the menu is rebuilt.
		if (preference != null) preference.refresh();	
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		// These ids match the items added in onCreateOptionsMenu. Id 2 uses the same
		// initDialogHelper path as the other settings fragments.
		if (1 == item.getItemId()) {
			new PurchaseDialog().show(getFragmentManager(), "dialog");
		} else if (2 == item.getItemId()) {
			((Settings) getActivity()).initDialogHelper();	
		} else if (5 == item.getItemId()) {
			ER.sendReport(getActivity(), "ArtFlow");
			// The toast is shown as soon as sendReport returns.
			Toast.makeText(getActivity(), "Report sent...", Toast.LENGTH_SHORT).show();
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
}
