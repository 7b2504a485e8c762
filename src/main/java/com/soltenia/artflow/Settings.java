/*
 * A PreferenceActivity that hosts the four settings fragments through headers and holds the state
 * they reach into: licenseChecker, plusOneButton, the current fragment and a lazily created dialog
 * helper. A license check starts on every resume while a checker exists, and the checker is
 * disposed in onDestroy. onLicenseResult replaces the "dialog" fragment with a progress fragment
 * and starts coupon redemption, which reports to licenseHandler. Two static helpers move or delete
 * the top-level entries of a directory; Settings$General uses moveDirectory when relocating the
 * gallery.
 */
package com.soltenia.artflow;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.backup.BackupManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import com.soltenia.artflow.licensing.DialogHelper;
import com.soltenia.artflow.licensing.LicenseChecker;
import com.soltenia.artflow.licensing.LicenseManager;
import com.google.android.gms.plus.PlusOneButton;

import java.io.File;
import java.util.List;

@SuppressWarnings("deprecation")
public class Settings extends PreferenceActivity implements LicenseCallback2 {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		AppHelper.beforeCreate(this);
		super.onCreate(savedInstanceState);
		AppHelper.afterCreate(this);
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setDisplayOptions(
				getActionBar().getDisplayOptions() | ActionBar.DISPLAY_HOME_AS_UP);
		// When licensed or when the store is disabled, licenseChecker stays null, and each user of
		// the field checks for that.
		if (!Editor.isLicensed() && !AppHelper.isStoreDisabled(this)) {
			licenseChecker = LicenseManager.create(this);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// A new listener is passed on every resume. The +1 button gets the same URL and request
		// code that Settings$About used.
		if (licenseChecker != null) licenseChecker.startCheck(new LicenseCheckListener(this));
		if(plusOneButton != null) {
			plusOneButton.initialize("https://play.google.com/store/apps/details?id=com.soltenia.artflow", 2);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (licenseChecker != null) licenseChecker.dispose();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The dialog helper sees results first. Once it consumes one, it is dropped, so the next
		// initDialogHelper call creates a fresh helper.
		if (dialogHelper == null || !dialogHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			dialogHelper = null;
		}
	}
	
	@Override
	protected boolean isValidFragment(String fragmentName) {
		// Only these four fragment classes may be instantiated by name. A new settings fragment
		// has to be added here or it will be rejected.
		return fragmentName.equals(Settings$General.class.getName())
			|| fragmentName.equals(Settings$Input.class.getName())
			|| fragmentName.equals(Settings$Painting.class.getName())
			|| fragmentName.equals(Settings$About.class.getName());
	}
	
	@Override
	public void onBuildHeaders(List<Header> target) {
		this.loadHeadersFromResource(R.xml.settings_headers, target);
		// Every header gets the PHONE_UI flag copied from the launching intent, defaulting to
		// false. A bundle is created when a header has no arguments. The fragments read the flag
		// with getArguments.
		for (Header header : target) {
			if (header.fragmentArguments == null) header.fragmentArguments = new Bundle();
			header.fragmentArguments.putBoolean("com.soltenia.artflow.PHONE_UI",
					getIntent().getBooleanExtra("com.soltenia.artflow.PHONE_UI", false));
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				android.support.v4.app.NavUtils.navigateUpFromSameTask(this);
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}
	
	@Override
	public final void onLicenseResult(String licenseCode, String email) {
		ProgressDialogFragment progress = new ProgressDialogFragment(R.string.license_redeem);
		FragmentTransaction trans = getFragmentManager().beginTransaction();
		// The swap happens in one transaction. commitAllowingStateLoss lets it commit even after
		// the activity's state has been saved.
		trans.remove(getFragmentManager().findFragmentByTag("dialog"));
		trans.add(progress, "progress");
		trans.commitAllowingStateLoss();
		
		// Redemption results come back through licenseHandler.
		LicensingService.startCouponRedeem(this, licenseCode, email, licenseHandler);
	}

	final void resetToFactoryDefaults() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Clearing all preferences and then calling setDefaultValues with readAgain true writes
		// the XML defaults back even though they were read before.
		prefs.edit().clear().apply();
		PreferenceManager.setDefaultValues(this, R.xml.settings_general, true);
		PreferenceManager.setDefaultValues(this, R.xml.settings_painting, true);
		PreferenceManager.setDefaultValues(this, R.xml.settings_about, true);
		Intent intent = new Intent(this, Editor.class);
		// CLEAR_TOP with the factory-reset action returns to the Editor, and this activity
		// finishes.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setAction("com.soltenia.artflow.ACTION_FACTORY_RESET");
		startActivity(intent);
		finish();
	}
	
	final void initDialogHelper() {
		// Created only once until onActivityResult drops it after handling a result.
		if (dialogHelper == null) {
			dialogHelper = Editor.createDialogHelper(licenseChecker, this, new BackupManager(this), 1);
		}
	}
	
	final void setCurrentFragment(Fragment fragment) {
		// Each settings fragment calls this from its onCreate.
		currentFragment = fragment;
	}
	
	final Fragment getCurrentFragment() {
		return currentFragment;
	}
	
	/**
	 * Moves only the top-level entries of src, by rename, and leaves src itself in place. The
	 * first failed rename returns false, and entries already moved stay in dst. A null listing
	 * counts as success.
	 */
	static boolean moveDirectory(File src, File dst) {
		File[] files = src.listFiles();
		if (files != null) {
			for (File file : files) {
				if (!file.renameTo(new File(dst, file.getName()))) return false;
			}
		}
		return true;
	}
	
	/**
	 * Deletes only direct children. A non-empty subfolder fails File.delete, so false is returned
	 * before dir is touched.
	 */
	static boolean deleteDirectory(File dir) {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				if (!file.delete()) return false;
			}
		}
		return dir.delete();
	}
	
	/**
	 * Built when the activity is constructed and given this activity.
	 */
	private Handler licenseHandler = new LicenseResultHandler(this);

	LicenseChecker licenseChecker;
	PlusOneButton plusOneButton;
	private Fragment currentFragment;
	private DialogHelper dialogHelper;
}
