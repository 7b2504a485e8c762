/*
 * Runs a full-screen calibration. A CalibrationSandbox is the whole content, with a 3-cell grid
 * when the phone-UI extra is set and 4 otherwise. System UI is hidden again on create, resume and
 * every focus change. saveCalibration writes the sandbox's points to the default shared
 * preferences under "calibration_data".
 */
package com.soltenia.artflow;

import android.app.Activity;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.soltenia.artflow.widget.CalibrationSandbox;

public class Calibration extends Activity {
	
	CalibrationSandbox sandbox;
	Handler handler;
	
	// Stores the calibration points as a comma separated list of x,y pairs
	static void saveCalibration(Calibration calibration) {
		PointF[] points = calibration.sandbox.getCalibrationData();
		StringBuilder builder = new StringBuilder();
		for (PointF point : points) {
			builder.append(point.x).append(',').append(point.y).append(',');
		}
		PreferenceManager.getDefaultSharedPreferences(calibration).edit()
				.putString("calibration_data", builder.substring(0, builder.length() - 1)).apply();
	}
	
	static void showCalibrationSaved(Calibration calibration, int code) {
		calibration.showToast(R.string.calibration_saved);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		handler = new Handler();
		
		sandbox = new CalibrationSandbox(this);
		// The phone-UI extra defaults to false, which gives the 4-cell grid.
		if (getIntent().getBooleanExtra("com.soltenia.artflow.PHONE_UI", false)) {
			sandbox.setGridSize(3);
		} else {
			sandbox.setGridSize(4);
		}
		setContentView(sandbox);
		
		sandbox.setOnCalibrationDoneListener(new CalibrationDoneListener(this));
		
		UiUtils.hideSystemUi(this);
		getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new UiVisibilityListener(this));
		showToast(R.string.calibration_help);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		UiUtils.hideSystemUi(this);
	}
	
	/**
	 * Each focus change hides the system UI again, including when focus comes back after it was
	 * lost.
	 */
	@Override
	public void onWindowFocusChanged(final boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		UiUtils.hideSystemUi(this);
	}
	
	final void showToast(final int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}
}
