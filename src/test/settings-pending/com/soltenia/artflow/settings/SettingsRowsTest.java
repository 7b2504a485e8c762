package com.soltenia.artflow.settings;

import static org.junit.Assert.assertEquals;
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

    private static PreferenceFragment open(String screen) {
        final Intent intent = new Intent().putExtra("screen", screen);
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
    public void theCalibrationRowStartsTheTargetGrid() {
        final PreferenceFragment input = open("settings_input");
        input.findPreference("input_calibrate").performClick();
        final Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CalibrationActivity.class.getName(), started.getComponent().getClassName());
    }
}
