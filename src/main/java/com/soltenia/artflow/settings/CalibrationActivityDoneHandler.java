package com.soltenia.artflow.settings;

import android.content.Context;
import android.graphics.PointF;

import com.soltenia.artflow.widget.CalibrationSandboxView;

/**
 * Runs when every target has been hit: stores the calibration data under
 * local.pen_calibration_data_map and finishes the activity.
 */
public class CalibrationActivityDoneHandler implements CalibrationSandboxView.OnCalibrationDoneListener {
    public final CalibrationActivity calibrationActivity;

    public CalibrationActivityDoneHandler(CalibrationActivity calibrationActivity) {
        this.calibrationActivity = calibrationActivity;
    }

    /**
     * The data is a comma separated list of x,y pairs: each target on screen followed by the
     * offset of its hit.
     */
    @Override
    public void notifyCalibrationDone() {
        final PointF[] points = calibrationActivity.sandboxView.getCalibrationData();
        if (points != null) {
            final StringBuilder builder = new StringBuilder();
            for (PointF point : points) {
                builder.append(point.x).append(',').append(point.y).append(',');
            }
            calibrationActivity.getSharedPreferences("local_settings.prefs", Context.MODE_PRIVATE).edit()
                    .putString("local.pen_calibration_data_map", builder.substring(0, builder.length() - 1))
                    .apply();
        }
        calibrationActivity.handler.post(new FinishActivityRunnable(this));
    }
}
