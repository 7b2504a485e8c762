package com.soltenia.artflow;

import android.content.DialogInterface;

/** Closes the fatal error screen when its dialog is cancelled (back, or a touch outside). */
final class FatalErrorCancelListener implements DialogInterface.OnCancelListener {

	private final FatalError activity;

	FatalErrorCancelListener(FatalError activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		activity.finish();
	}
}
