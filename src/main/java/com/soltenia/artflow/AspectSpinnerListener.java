/*
 * Applies the preset picked in ImageSize's aspect spinner to the shared size selector, then writes
 * the selector's height back into the height field.
 */
package com.soltenia.artflow;

import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

/** ImageSize's aspect spinner: the chosen preset's ratio goes to the selector. */
final class AspectSpinnerListener implements AdapterView.OnItemSelectedListener {

	private final ImageSize activity;
	private final EditText height;

	AspectSpinnerListener(ImageSize activity, EditText height) {
		this.activity = activity;
		this.height = height;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// The spinner's items must be AspectPreset objects; any other adapter item makes this cast
		// throw.
		AspectPreset preset = (AspectPreset) parent.getItemAtPosition(position);
		activity.sizeSelector.setAspectRatio(preset.ratio);
		height.setText(String.valueOf(activity.sizeSelector.getSelectedHeight()));
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
