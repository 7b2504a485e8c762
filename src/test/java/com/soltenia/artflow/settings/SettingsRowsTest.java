/*
 * Opens the settings activity on single screens through the "screen" extra and checks rows whose
 * state depends on the environment. These are the licence state row, rows shown or hidden by phone
 * or tablet UI, and the calibration row. Clicking the calibration row must start the calibration
 * activity.
 */
package com.soltenia.artflow.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.preference.PreferenceFragment;

import com.soltenia.artflow.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsRowsTest {

    /**
     * Each call builds a new activity, so every check starts from fresh fragments.
     */
    private static PreferenceFragment open(String screen) {
        return open(new Intent().putExtra("screen", screen));
    }

    private static PreferenceFragment open(Intent intent) {
        final SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.settings_content_pane);
    }

    @Test
    public void theLicenceRowShowsUnlicensed() {
        final PreferenceFragment about = open("settings_about");
        assertEquals(about.getString(R.string.license_state_unlicensed),
                about.findPreference("settings_about_license_state").getSummary());
    }

    @Test
    public void thePhoneUiHidesTheTabletRowsAndTheTabletUiThePhoneRow() {
        // The PHONE_UI extra switches the screen to the phone UI; without it the tablet UI is
        // used.
        final Intent phone = new Intent().putExtra("screen", "settings_input")
                .putExtra("com.soltenia.artflow.gallery.PHONE_UI", true);
        assertFalse(open(phone).findPreference("input_calibrate").isVisible());
        assertTrue(open("settings_input").findPreference("input_calibrate").isVisible());
        // ui_dim_behind is the phone row, so it is hidden in the default (tablet) UI.
        assertFalse(open("settings_general").findPreference("ui_dim_behind").isVisible());
    }

    @Test
    public void theCalibrationRowStartsTheTargetGrid() {
        final PreferenceFragment input = open("settings_input");
        input.findPreference("input_calibrate").performClick();
        // Robolectric records started activities instead of launching them, so the intent is read
        // back from the application.
        final Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CalibrationActivity.class.getName(), started.getComponent().getClassName());
    }
}
