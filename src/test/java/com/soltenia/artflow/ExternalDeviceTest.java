/*
 * Checks how Editor connects to an external pen driver chosen in settings. Tests store the
 * driver's key in "local_settings.prefs" and pen options in the default preferences, install a
 * StandInDriver under that key, then launch Editor. ShadowEditor exposes the client the editor
 * made, its connection flag, and the input actions it received. The first test follows one client
 * from binding through a reconnect and pen events to the editor closing. The second sets options
 * on the driver's settings page and checks that the driver and the editor see them, and the third
 * shows that no client exists without a chosen driver.
 */
package com.soltenia.artflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.preference.PreferenceFragment;

import androidx.startup.InitializationProvider;

import com.soltenia.artflow.input.StandInDriver;
import com.soltenia.artflow.settings.ExternalDevicePreference;
import com.soltenia.artflow.settings.ScribaSettingsFragment;
import com.soltenia.artflow.settings.SettingsActivity;
import com.soltenia.preference.DropDownPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The engine makes a pen client for the driver chosen in settings; the driver's pen reaches it. */
@RunWith(RobolectricTestRunner.class)
public class ExternalDeviceTest {

    /**
     * The application whose preferences and service bindings the tests set up and inspect.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs the manifest's startup initializers before each test.
     */
    @Before
    public void startProviders() {
        Robolectric.setupContentProvider(InitializationProvider.class, "com.soltenia.artflow.androidx-startup");
    }

    @Test
    public void chosenDriverIsBoundAndItsPenReachesTheEngineUntilTheEditorCloses() {
        // The stored key decides which client the editor creates.
        app.getSharedPreferences("local_settings.prefs", 0).edit()
                .putString(PenHelper.KEY_CONNECTED_EXTERNAL_DEVICE, "com.soltenia.artflow.input.scriba").commit();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("input_scriba_click_action", "ACTION_UNDO").commit();
        StandInDriver driver = StandInDriver.install(app, "com.soltenia.artflow.input.scriba");

        Editor editor = EditorStartTest.launch().get();
        // The launch made a ScribaClient, connected it, registered it once with the driver, and
        // pushed the haptic property as "true".
        assertTrue(ShadowEditor.externalDevice instanceof PenHelper.ExternalDeviceClient.ScribaClient);
        assertEquals(Boolean.TRUE, ShadowEditor.externalDeviceConnected);
        assertEquals(1, driver.clients.size());
        assertEquals("true", driver.properties.get("scriba.haptic.enabled"));

        // the driver's process dies and the system connects again: the pen registers anew
        ShadowEditor.externalDevice.onServiceDisconnected(driver.service);
        // Clearing the list shows that the reconnect registers the client again rather than
        // keeping the old one.
        driver.clients.clear();
        ShadowEditor.externalDevice.onServiceConnected(driver.service, driver);
        assertEquals(1, driver.clients.size());

        driver.action(1, 1f);
        driver.action(1, 2f); // no double-click action set: nothing is sent
        assertEquals(java.util.List.of("ACTION_UNDO"), ShadowEditor.inputActions);
        // A press of 0.5 at time 2.0; the client's pressure for that time is checked against
        // 0.125.
        driver.press(0.5f, 2.0);
        assertEquals(0.125f, ShadowEditor.externalDevice.getPressure(2.0), 1e-6f);

        // cancelling the first-run onboarding closes the editor
        Intent onboarding = shadowOf(editor).getNextStartedActivity();
        // The launch was a first run, so its onboarding start is answered as cancelled.
        shadowOf(editor).receiveResult(onboarding, Activity.RESULT_CANCELED, null);
        assertTrue(editor.isFinishing());
        // Closing drops the client, marks it disconnected, unregisters it from the driver and
        // unbinds the one service connection.
        assertNull(ShadowEditor.externalDevice);
        assertEquals(Boolean.FALSE, ShadowEditor.externalDeviceConnected);
        assertTrue(driver.clients.isEmpty());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void choicesOnTheDriverOptionsPageReachThePen() {
        app.getSharedPreferences("local_settings.prefs", 0).edit()
                .putString(PenHelper.KEY_CONNECTED_EXTERNAL_DEVICE, "com.soltenia.artflow.input.scriba").commit();
        StandInDriver driver = StandInDriver.install(app, "com.soltenia.artflow.input.scriba");

        // Settings → Input → the driver's options button opens its options page
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                new Intent().putExtra("screen", "settings_input")).setup().get();
        // The rows only get views after layout, and the options button is reached through the
        // row's flipper.
        layOut(settings);
        ExternalDevicePreference row = (ExternalDevicePreference) ((PreferenceFragment) settings.getFragmentManager()
                .findFragmentById(R.id.settings_content_pane)).findPreference("input_external_scriba");
        row.flipper.findViewById(R.id.external_device_options_menu_button).performClick();
        layOut(settings);
        PreferenceFragment options = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.settings_content_pane);
        assertTrue(options instanceof ScribaSettingsFragment);

        // Hold = None, Click = Eraser, through the rows' drop-downs
        ((DropDownPreference) options.findPreference("input_scriba_hold_action")).spinner.setSelection(0);
        ((DropDownPreference) options.findPreference("input_scriba_click_action")).spinner.setSelection(2);
        // Layout and idling let the selections reach their preferences before Editor reads them.
        layOut(settings);

        // A new Editor reads the options at start: hold is off, and a click gives the eraser
        // action.
        EditorStartTest.launch();
        assertEquals("false", driver.properties.get("scriba.hold.enabled"));
        driver.action(1, 1f);
        assertEquals(java.util.List.of("ACTION_ERASER"), ShadowEditor.inputActions);
    }

    /**
     * Idles, lays the window out at 1000 by 2000, then idles again, so the preference list builds
     * its row views and queued fragment changes take effect.
     */
    private static void layOut(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        activity.getWindow().getDecorView().measure(1000, 2000);
        activity.getWindow().getDecorView().layout(0, 0, 1000, 2000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void noClientWithoutAChosenDriver() {
        StandInDriver driver = StandInDriver.install(app, "com.soltenia.artflow.input.scriba");
        // The driver is installed, but with no driver key stored the editor neither creates a
        // client nor registers one.
        EditorStartTest.launch();
        assertNull(ShadowEditor.externalDevice);
        assertTrue(driver.clients.isEmpty());
    }
}
