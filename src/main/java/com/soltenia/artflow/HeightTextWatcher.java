package com.soltenia.artflow;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Typed height on ImageSize goes to the selector (which unlocks the ratio). changingText[1] is
 * set while the selector itself writes the height field.
 */
final class HeightTextWatcher implements TextWatcher {

	private final ImageSize activity;
	private final EditText height;
	private final boolean[] changingText;

	HeightTextWatcher(ImageSize activity, EditText height, boolean[] changingText) {
		this.activity = activity;
		this.height = height;
		this.changingText = changingText;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		if (changingText[1]) return;
		try {
			activity.sizeSelector.setSelectedHeight(Integer.parseInt(s.toString()));
		} catch (NumberFormatException e) {
			// an incomplete number leaves the selector as it is
		}
	}
}
