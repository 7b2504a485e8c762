/*
 * Writes the selector's new width or height into ImageSize's text field, and raises the matching
 * changingText flag around the write so the text watchers skip the echo.
 */
package com.soltenia.artflow;

import android.widget.EditText;

/** Sizes dragged on ImageSize's selector are written to its width and height fields. */
public class SizeChangeListener {

	private final ImageSize activity;
	private final EditText width;
	private final boolean[] changingText;
	private final EditText height;

	SizeChangeListener(ImageSize activity, EditText width, boolean[] changingText, EditText height) {
		this.activity = activity;
		this.width = width;
		this.changingText = changingText;
		this.height = height;
	}

	public void onWidthChanged(int value) {
		// Index 0 guards the width field; setText calls the watchers before it returns, so
		// clearing the flag right after still covers them.
		changingText[0] = true;
		width.setText(String.valueOf(value));
		changingText[0] = false;
	}

	public void onHeightChanged(int value) {
		changingText[1] = true;
		height.setText(String.valueOf(value));
		changingText[1] = false;
	}
}
