/*
 * Runs a full-screen stylus calibration screen. onCreate builds a CalibrationSandboxView with
 * three paints and a check-mark bitmap, sizes its grid from resources and the display's aspect
 * ratio, and hands completion to a CalibrationActivityDoneHandler. System UI is hidden again on
 * create, on resume, on focus change and on every visibility change, and each resume shows a help
 * message.
 */
package com.soltenia.artflow.settings;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.soltenia.artflow.R;
import com.soltenia.artflow.UiUtils;
import com.soltenia.artflow.util.ToastSnack;
import com.soltenia.artflow.widget.CalibrationSandboxView;
import base.BaseActivity;
import util.DensityUtils;
import androidx.appcompat.widget.TintTypedArray;

/** Activity intended to participate in stylus calibration process */
public class CalibrationActivity extends BaseActivity {

	/** Main view for calibration, equipped with sandbox area */
	public CalibrationSandboxView sandboxView;
	/** Default handler */
	public Handler handler;
	
	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Created in onCreate, so it is bound to the main thread's looper.
		handler = new Handler();
		
		CalibrationSandboxView view = new CalibrationSandboxView(this, null, 0);
		view.checkMatrix = new Matrix();
		Paint linePaint = new Paint();
		view.pointPaint = linePaint;
		Paint fillPaint = new Paint();
		view.checkPaint = fillPaint;
		Paint strokePaint = new Paint();
		view.pointerPaint = strokePaint;
		// Placeholder 4x4 grid; it is replaced by the resource-based size further down.
		view.setGridSize(4, 4);
		linePaint.setAntiAlias(true);
		// themed line color, orange by default
		int defaultColor = Color.rgb(255, 152, 0);
		// Reads one themed color from the activity theme, falling back to defaultColor when the
		// theme lacks it; the array is recycled in finally even if the read fails.
		TintTypedArray attrs = TintTypedArray.obtainStyledAttributes(this, null, new int[] {2130968793});
		int color;
		try {
			color = attrs.getColor(0, defaultColor);
		} finally {
			attrs.recycle();
		}
		linePaint.setColor(color);
		linePaint.setStrokeWidth(DensityUtils.dpToPx(1.0f));
		linePaint.setStrokeCap(Paint.Cap.ROUND);
		fillPaint.setAntiAlias(true);
		fillPaint.setColor(Color.rgb(102, 187, 106));
		fillPaint.setStyle(Paint.Style.FILL);
		strokePaint.setAntiAlias(true);
		strokePaint.setColor(Color.rgb(0, 0, 0));
		strokePaint.setStrokeWidth(DensityUtils.dpToPx(1.0f));
		strokePaint.setStyle(Paint.Style.STROKE);
		view.checkMarkBitmap = BitmapFactory.decodeResource(view.getResources(), R.drawable.calibration_check_mark);
		sandboxView = view;
		
		// screen aspect ratio
		Point dim = new Point();
		getWindowManager().getDefaultDisplay().getRealSize(dim);
		
		// Long side over short side, so orientation does not matter: 1920x1080 gives 1.78 and
		// keeps all columns, while 2048x1536 gives 1.33 and drops one.
		float aspectRatio = Math.max(dim.x, dim.y) / (float) Math.min(dim.x, dim.y);
		
		Resources resources = getResources();
		int numCols = resources.getInteger(R.integer.calibration_grid_columns);
		int numRows = resources.getInteger(R.integer.calibration_grid_rows);
		if (aspectRatio < 1.5f) {
			// one column less on screens closer to square
			--numCols;
		}
		sandboxView.setGridSize(numCols, numRows);
		
		setContentView(sandboxView);

		sandboxView.setOnCalibrationDoneListener(new CalibrationActivityDoneHandler(this));
		UiUtils.hideSystemUi(CalibrationActivity.this);
		// Re-hides the bars whenever they reappear, for example after the user swipes them in.
		getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
			new View.OnSystemUiVisibilityChangeListener()
		{
			@Override
			public final void onSystemUiVisibilityChange(int visibility)
			{
				UiUtils.hideSystemUi(CalibrationActivity.this);
			}
		});		
	}
	
	@Override
	public final void onResume()
	{
		super.onResume();
		UiUtils.hideSystemUi(CalibrationActivity.this);
		ToastSnack notice = new ToastSnack(this);
		notice.setMessage(R.string.calibration_help);
		notice.setDuration(2);
		notice.show();
	}

	@Override
	public final void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		UiUtils.hideSystemUi(CalibrationActivity.this);
	}
}
