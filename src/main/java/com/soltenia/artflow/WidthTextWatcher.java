package com.soltenia.artflow;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Typed width on ImageSize goes to the selector; under a locked ratio the height field follows.
 * changingText[0] is set while the selector itself writes the width field.
 */
final class WidthTextWatcher implements TextWatcher {

	private final ImageSize activity;
	private final EditText width;
	private final boolean[] changingText;
	private final EditText height;

	WidthTextWatcher(ImageSize activity, EditText width, boolean[] changingText, EditText height) {
		this.activity = activity;
		this.width = width;
		this.changingText = changingText;
		this.height = height;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		if (changingText[0]) return;
		int value;
		try {
			value = Integer.parseInt(s.toString());
		} catch (NumberFormatException e) {
			return;
		}
		ImageSizeSelectorView selector = activity.sizeSelector;
		if (selector.setSelectedWidth(value)) {
			String h = String.valueOf(selector.getSelectedHeight());
			if (!h.equals(height.getText().toString())) {
				changingText[1] = true;
				height.setText(h);
				changingText[1] = false;
			}
		}
	}
}
