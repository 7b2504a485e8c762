package com.soltenia.artflow;

import android.app.Activity;
import android.view.View;

/** Cancel on ImageSize: leaves the screen without a size. */
final class ImageSizeCancelListener implements View.OnClickListener {

	private final ImageSize activity;

	ImageSizeCancelListener(ImageSize activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.setResult(Activity.RESULT_CANCELED);
		activity.finish();
	}
}
