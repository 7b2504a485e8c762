/*
 * Checks what Editor does at launch: the first run opens OnboardingActivity, and a later run stays
 * in the editor. Before each test the startup content provider is set up so that the manifest's
 * initializers run. launch builds Editor from a launcher intent, sets it up, and idles the main
 * looper for one second so start-up work posted there finishes. ExportTest and ExternalDeviceTest
 * use the same launch.
 */
package com.soltenia.artflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.startup.InitializationProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** The launcher starts Editor; the engine stand-in finishes its start on the main looper. */
@RunWith(RobolectricTestRunner.class)
public class EditorStartTest {

    @Before
    public void startProviders() {
        Robolectric.setupContentProvider(InitializationProvider.class, "com.soltenia.artflow.androidx-startup");
    }

    static ActivityController<Editor> launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.soltenia.artflow", Editor.class.getName());
        ActivityController<Editor> controller = Robolectric.buildActivity(Editor.class, intent).setup();
        // Advancing the clock one second runs delayed start-up tasks, not only the ones that are
        // due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return controller;
    }

    @Test
    public void firstRunGoesToOnboardingAndALaterRunStaysInTheEditor() {
        ActivityController<Editor> first = launch();
        Intent started = shadowOf(first.get()).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(OnboardingActivity.class.getName(), started.getComponent().getClassName());
        first.pause().stop().destroy();

        ActivityController<Editor> second = launch();
        assertNull(shadowOf(second.get()).getNextStartedActivity());
        assertFalse(second.get().isFinishing());
        // Both launches share one set of preferences, so the second start reads a run counter of
        // 2.
        assertEquals(2, second.get().settings.localPrefs.getInt("local.run_counter", 0));
    }
}
