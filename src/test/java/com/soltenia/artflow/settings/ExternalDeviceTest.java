package com.soltenia.artflow.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import androidx.preference.PreferenceFragment;

import com.soltenia.artflow.R;
import com.soltenia.scriba.ScribaDriverService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ExternalDeviceTest {
    private SettingsActivity activity;
    private SettingsActivity.SettingsFragment input;

    private ExternalDevicePreference openInput() {
        final Intent intent = new Intent().putExtra("screen", "settings_input");
        activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        input = (SettingsActivity.SettingsFragment) activity.getFragmentManager().findFragmentById(R.id.settings_content_pane);
        idle();
        return (ExternalDevicePreference) input.findPreference("input_external_scriba");
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        activity.getWindow().getDecorView().measure(1000, 2000);
        activity.getWindow().getDecorView().layout(0, 0, 1000, 2000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int page(ExternalDevicePreference pref) {
        return pref.flipper.getCurrentView().getId();
    }

    @Test
    public void theDriverServiceIsBoundAndSwitchedOnAndOff() {
        final PackageInfo driver = new PackageInfo();
        driver.packageName = "com.soltenia.scriba";
        final ServiceInfo service = new ServiceInfo();
        service.packageName = driver.packageName;
        service.name = ScribaDriverService.class.getName();
        driver.services = new ServiceInfo[] {service};
        final Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).installPackage(driver);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(driver.packageName, service.name), new ScribaDriverService().onBind(null));

        final ExternalDevicePreference pref = openInput();
        assertEquals(R.id.external_device_connected_page, page(pref));
        assertFalse(pref.toggle.isChecked());

        // Switching on a driver that is not running opens its setup
        pref.toggle.setChecked(true);
        final ShadowActivity.IntentForResult setup = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ScribaDriverService.ACTION_SETUP, setup.intent.getAction());
        assertEquals(21, setup.requestCode);
        assertFalse(pref.toggle.isChecked());

        ScribaDriverService.running = true;
        input.onActivityResult(21, Activity.RESULT_OK, null);
        final SharedPreferences local = app.getSharedPreferences("local_settings.prefs", Context.MODE_PRIVATE);
        assertTrue(pref.toggle.isChecked());
        assertEquals("com.soltenia.scriba", local.getString("local.external_device_driver", null));

        pref.toggle.setChecked(false);
        assertNull(local.getString("local.external_device_driver", null));

        // Switched off, the options button uninstalls the driver
        idle();
        pref.flipper.findViewById(R.id.external_device_options_menu_button).performClick();
        final Intent uninstall = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.soltenia.scriba", uninstall.getDataString());
    }

    @Test
    public void aMissingDriverShowsTheInstallPage() {
        final ExternalDevicePreference pref = openInput();
        assertEquals(R.id.external_device_driver_install_page, page(pref));
        assertEquals(activity.getString(R.string.external_device_not_installed), pref.getSummary());
        pref.flipper.findViewById(R.id.external_device_driver_install_page).performClick();
        final Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.android.vending", store.getPackage());
        assertEquals("https://play.google.com/store/apps/details?id=com.soltenia.scriba", store.getDataString());
    }
}
