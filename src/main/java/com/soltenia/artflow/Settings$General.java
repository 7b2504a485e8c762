/*
 * A preference fragment for general settings. It inflates settings_general, then removes entries
 * that do not apply to the platform version or to the phone layout, and attaches listeners to the
 * rest. The gallery-location entry is kept only before KitKat, where it is stored in
 * galleryPreference and its summary comes from updateGalleryPathSummary. When a folder is picked
 * (request 3), onActivityResult moves the gallery into an "ArtFlow" subfolder, first by renaming
 * and then through MoveGalleryTask if renaming fails. The menu offers reset (id 3) and, when
 * possible, get-license (id 2).
 */
package com.soltenia.artflow;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import java.io.File;

public class Settings$General extends PreferenceFragment {
	
	/**
	 * Stays null on KitKat and later because the entry is removed there; updateGalleryPathSummary
	 * checks for that.
	 */
	Preference galleryPreference;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.settings_general);
		setHasOptionsMenu(true);
		
		Preference preference = findPreference("clear_presets");
		preference.setOnPreferenceClickListener(new ClearPresetsListener(this));
		
		// gallery_location sits inside the other_category group, so it is removed from that group
		// instead of from the screen.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			getPreferenceScreen().removePreference(
					findPreference("dim_nav_bar"));
			PreferenceGroup group = (PreferenceGroup) getPreferenceScreen().
					findPreference("other_category");
			group.removePreference(findPreference("gallery_location"));
		} else {
			galleryPreference = findPreference("gallery_location");
			galleryPreference.setOnPreferenceClickListener(new GalleryLocationClickListener(this));
			updateGalleryPathSummary();
		}
		
		preference = findPreference("interface_language");
		preference.setOnPreferenceChangeListener(new InterfaceLanguageChangeListener(this));

		// On the phone layout these three entries are removed.
		if (getArguments() != null && getArguments().getBoolean("com.soltenia.artflow.PHONE_UI", false)) {
			getPreferenceScreen().removePreference(
					findPreference("quick_sliders_hidden"));
			getPreferenceScreen().removePreference(
					findPreference("left_hand_ui_layout"));
			getPreferenceScreen().removePreference(
					findPreference("pin_tool_panels"));
		}
		
		((Settings) getActivity()).setCurrentFragment(this);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.add(0, 3, 0, R.string.menu_reset_settings)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);	
		
		Settings settings = (Settings) getActivity();
		// The get-license item appears only when Settings created a checker and that checker
		// reports a license can be obtained.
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

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// request 3: gallery folder chosen
		if (3 == requestCode && Activity.RESULT_OK == resultCode) {
			File newDir = new File(data.getStringExtra("com.soltenia.artflow.PATH"), "ArtFlow");
			File curDir = new File(FsUtils.getGalleryPath(getActivity()));
			if (!newDir.equals(curDir)) {
				// mkdirs returns false for a folder that already exists, so isDirectory accepts an
				// existing target. Any other failure shows the read-only message.
				if (newDir.mkdirs() || newDir.isDirectory()) {
					// moveDirectory stops at the first rename that fails. The path is saved here
					// only when every top-level entry was renamed; otherwise the move is handed to
					// MoveGalleryTask.
					if (Settings.moveDirectory(curDir, newDir)) {
						FsUtils.setGalleryPath(getActivity(), newDir.getAbsolutePath());
						updateGalleryPathSummary();
					} else {
						new MoveGalleryTask(this, getActivity(), curDir, newDir, curDir).execute();
					}
				} else {
					Toast.makeText(getActivity(), getString(R.string.pref_gallery_location_ro,
							newDir.getAbsolutePath()), Toast.LENGTH_SHORT).show();
				}
			}
		}
		// The default handling runs for every result, including request 3.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	void updateGalleryPathSummary() {
		// Does nothing on KitKat and later, where the entry was removed.
		if (galleryPreference == null) return;
		if (FsUtils.isGalleryFolderDefault(getActivity())) {
			galleryPreference.setSummary(R.string.pref_gallery_location_sum_default);
		} else {
			String sdPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			String galleryPath = FsUtils.getGalleryPath(getActivity());
			// A path under external storage is shown relative to it. For example, sdPath
			// "/storage/emulated/0" and galleryPath "/storage/emulated/0/ArtFlow" display as
			// "/ArtFlow". Other paths are shown in full.
			String displayPath = (galleryPath.startsWith(sdPath)
					? galleryPath.substring(sdPath.length())
					: galleryPath);
			galleryPreference.setSummary(getString(R.string.pref_gallery_location_sum, displayPath));
		}
	}
}
