package com.soltenia.artflow.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.preference.PreferenceViewHolder;
import org.robolectric.RuntimeEnvironment;

import com.soltenia.artflow.R;
import com.soltenia.artflow.settings.CalibrationActivity;
import com.soltenia.artflow.settings.CalibrationPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CalibrationTest {

    /**
     * One ACTION_DOWN pointer whose tool type is stylus, at the given point. The trailing
     * arguments are meta and button state 0, x and y precision 1, and device, edge flags, source
     * and flags 0.
     */
    private static MotionEvent stylusDown(float x, float y) {
        final MotionEvent.PointerProperties props = new MotionEvent.PointerProperties();
        props.id = 0;
        props.toolType = MotionEvent.TOOL_TYPE_STYLUS;
        final MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.x = x;
        coords.y = y;
        final long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1,
                new MotionEvent.PointerProperties[] {props}, new MotionEvent.PointerCoords[] {coords},
                0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Hitting every target stores the data where the calibration row reads it, and finishes. */
    @Test
    public void calibrationSavesTheDataAndFinishes() {
        final ActivityController<CalibrationActivity> controller =
                Robolectric.buildActivity(CalibrationActivity.class).setup();
        final CalibrationActivity activity = controller.get();
        final CalibrationSandboxView view = activity.sandboxView;
        // The view is given a size and position by hand before the touches are sent.
        view.measure(1280, 800);
        view.layout(0, 0, 1280, 800);
        for (CalibrationSandboxView.CalibrationPoint point : view.calibrationPoints) {
            // Each touch lands 3 px right of and 4 px above its target, so the recorded offsets
            // have known values.
            view.dispatchTouchEvent(stylusDown(point.position.x + 3, point.position.y - 4));
        }
        shadowOf(Looper.getMainLooper()).idle();

        final SharedPreferences local = activity.getSharedPreferences("local_settings.prefs", Context.MODE_PRIVATE);
        final String data = local.getString("local.pen_calibration_data_map", null);
        final String[] values = data.split(",");
        // The data holds four values per calibration point.
        assertEquals(view.calibrationPoints.length * 4, values.length);
        // The third and fourth values of the first group equal the offset given to every touch: 3
        // and −4.
        assertEquals(3.0f, Float.parseFloat(values[2]), 0.0f);
        assertEquals(-4.0f, Float.parseFloat(values[3]), 0.0f);
        assertTrue(activity.isFinishing());

        // The calibration row now says so, and its reset button removes the data
        final Context context = RuntimeEnvironment.getApplication();
        // A new row reads the same local preferences, so it shows the calibrated state without
        // being told.
        final CalibrationPreference pref = new CalibrationPreference(context);
        assertEquals(context.getString(R.string.pen_calibration_summary_calibrated), pref.getSummary());
        // The row only needs a view with the reset button's id for binding to find and wire the
        // button.
        final FrameLayout row = new FrameLayout(context);
        final android.widget.Button reset = new android.widget.Button(context);
        reset.setId(R.id.calibration_reset_button);
        row.addView(reset);
        pref.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));
        reset.performClick();
        assertNull(local.getString("local.pen_calibration_data_map", null));
        assertEquals(context.getString(R.string.pen_calibration_summary_none), pref.getSummary());
    }
}
