package com.soltenia.artflow;

import android.content.DialogInterface;

/** Closes the fatal error screen when its dialog's Cancel button is pressed. */
final class FatalErrorCloseListener implements DialogInterface.OnClickListener {

	private final FatalError activity;

	FatalErrorCloseListener(FatalError activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		activity.finish();
	}
}
