package com.soltenia.artflow;

import android.graphics.Point;
import android.view.Display;

/** Display helpers for screens that are not the editor. */
public final class DisplayUtils {

	private DisplayUtils() {
	}

	/** The full size of the display in pixels, system bars included. */
	public static Size getDisplaySize(Display display) {
		Point realSize = new Point();
		display.getRealSize(realSize);
		return new Size(realSize.x, realSize.y);
	}
}
