package com.soltenia.artflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import androidx.startup.InitializationProvider;

import com.soltenia.artflow.input.StandInDriver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The engine makes a pen client for the driver chosen in settings; the driver's pen reaches it. */
@RunWith(RobolectricTestRunner.class)
public class ExternalDeviceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startProviders() {
        Robolectric.setupContentProvider(InitializationProvider.class, "com.soltenia.artflow.androidx-startup");
    }

    @Test
    public void chosenDriverIsBoundAndItsPenReachesTheEngineUntilTheEditorCloses() {
        app.getSharedPreferences("local_settings.prefs", 0).edit()
                .putString(PenHelper.KEY_CONNECTED_EXTERNAL_DEVICE, "com.soltenia.artflow.input.scriba").commit();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("input_scriba_click_action", "ACTION_UNDO").commit();
        StandInDriver driver = StandInDriver.install(app, "com.soltenia.artflow.input.scriba");

        Editor editor = EditorStartTest.launch().get();
        assertTrue(ShadowEditor.externalDevice instanceof PenHelper.ExternalDeviceClient.ScribaClient);
        assertEquals(Boolean.TRUE, ShadowEditor.externalDeviceConnected);
        assertEquals(1, driver.clients.size());
        assertEquals("true", driver.properties.get("scriba.haptic.enabled"));

        driver.action(1, 1f);
        driver.action(1, 2f); // no double-click action set: nothing is sent
        assertEquals(java.util.List.of("ACTION_UNDO"), ShadowEditor.inputActions);
        driver.press(0.5f, 2.0);
        assertEquals(0.125f, ShadowEditor.externalDevice.getPressure(2.0), 1e-6f);

        // cancelling the first-run onboarding closes the editor
        Intent onboarding = shadowOf(editor).getNextStartedActivity();
        shadowOf(editor).receiveResult(onboarding, Activity.RESULT_CANCELED, null);
        assertTrue(editor.isFinishing());
        assertNull(ShadowEditor.externalDevice);
        assertEquals(Boolean.FALSE, ShadowEditor.externalDeviceConnected);
        assertTrue(driver.clients.isEmpty());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void noClientWithoutAChosenDriver() {
        StandInDriver driver = StandInDriver.install(app, "com.soltenia.artflow.input.scriba");
        EditorStartTest.launch();
        assertNull(ShadowEditor.externalDevice);
        assertTrue(driver.clients.isEmpty());
    }
}
