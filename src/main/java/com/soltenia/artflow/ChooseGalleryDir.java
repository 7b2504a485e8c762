/*
 * Picks a directory and returns its path to the caller under "com.soltenia.artflow.PATH" with
 * RESULT_OK.
 */
package com.soltenia.artflow;

import android.app.Activity;
import android.content.Intent;

import com.soltenia.dirchooser.DirectoryChooser;

public class ChooseGalleryDir extends DirectoryChooser {

	@Override
	protected final void onDirectorySelected(String path) {
		Intent results = new Intent();
		results.putExtra("com.soltenia.artflow.PATH", path);
		setResult(Activity.RESULT_OK, results);
	}

}
