/*
 * Builds ImageSize's result from the selector's current width and height when OK is pressed,
 * passes it to setResult and closes the screen.
 */
package com.soltenia.artflow;

import android.app.Activity;
import android.content.Intent;
import android.view.Display;
import android.view.View;

/** OK on ImageSize: returns the selected size, within the maximum, as the screen's result. */
final class ImageSizeApplyListener implements View.OnClickListener {

	private final ImageSize activity;
	private final Display display;
	private final int maxWidth;
	private final int maxHeight;

	ImageSizeApplyListener(ImageSize activity, Display display, int maxWidth, int maxHeight) {
		this.activity = activity;
		this.display = display;
		this.maxWidth = maxWidth;
		this.maxHeight = maxHeight;
	}

	@Override
	public void onClick(View v) {
		Intent result = new Intent();
		// Each side is capped on its own, so the ratio is not kept: a 5000x3000 selection with a
		// 4096x4096 maximum returns 4096x3000.
		result.putExtra("com.soltenia.artflow.EXTRA_WIDTH",
				Math.min(activity.sizeSelector.getSelectedWidth(), maxWidth));
		result.putExtra("com.soltenia.artflow.EXTRA_HEIGHT",
				Math.min(activity.sizeSelector.getSelectedHeight(), maxHeight));
		activity.setResult(Activity.RESULT_OK, result);
		activity.finish();
	}
}
