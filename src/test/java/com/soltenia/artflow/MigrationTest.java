/*
 * Drives MigrationActivity in two ways. In one, an Editor launch finds a legacy gallery under
 * external storage; in the other, the activity is started directly with nothing to copy. Each test
 * first runs the file-system initializer and marks the app as already run once. It then lets the
 * activity work until it finishes, and checks the copied bytes, the progress shown and the pending
 * or done flag.
 */
package com.soltenia.artflow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** A later run copies a pending legacy gallery in MigrationActivity, marks it done and finishes. */
@RunWith(RobolectricTestRunner.class)
public class MigrationTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startProviders() {
        // The manifest's startup initializer, run directly: androidx.startup runs it once per JVM.
        new FsUtils.Init().create(RuntimeEnvironment.getApplication());
        // A first-run time and a run count of one make the app treat this as a later run, the case
        // in which migration is checked.
        context.getSharedPreferences("local_settings.prefs", 0).edit()
                .putLong("local.first_run_timestamp", 1L).putInt("local.run_counter", 1).commit();
    }

    /**
     * Polls up to 100 times: a real 20 ms sleep gives work off the main thread time to progress,
     * then 100 ms of looper time delivers what it posted. The loop stops once the activity is
     * finishing, after about two seconds of real time at most. The activity is returned either
     * way, so the caller asserts the outcome.
     */
    private static MigrationActivity migrate(Intent intent) throws InterruptedException {
        MigrationActivity activity = Robolectric.buildActivity(MigrationActivity.class, intent).setup().get();
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return activity;
    }

    @Test
    public void aPendingLegacyGalleryIsCopiedWithProgressAndMarkedDone() throws Exception {
        // A file under ArtFlow in external storage is what makes isMigrationPending true here; the
        // test expects the same folder/a.artf path inside the gallery afterwards.
        File legacy = new File(Environment.getExternalStorageDirectory(), "ArtFlow/folder/a.artf");
        legacy.getParentFile().mkdirs();
        Files.write(legacy.toPath(), new byte[] { 1, 2, 3, 4 });
        assertTrue(FsUtils.isMigrationPending(context));

        Editor editor = EditorStartTest.launch().get();
        Intent started = shadowOf(editor).getNextStartedActivity();
        assertEquals(MigrationActivity.class.getName(), started.getComponent().getClassName());

        MigrationActivity activity = migrate(started);
        assertTrue(activity.isFinishing());
        assertEquals("100%", activity.progressValue.getText().toString());
        assertArrayEquals(new byte[] { 1, 2, 3, 4 },
                Files.readAllBytes(new File(FsUtils.getGalleryPath(context), "folder/a.artf").toPath()));
        assertFalse(FsUtils.isMigrationPending(context));
    }

    @Test
    public void anEmptyPendingSetCountsAsComplete() throws Exception {
        // No legacy file exists in this test, so the activity has nothing to copy, yet it still
        // reaches 100 and records local.migration_done.
        MigrationActivity activity = migrate(new Intent(context, MigrationActivity.class));
        assertTrue(activity.isFinishing());
        assertEquals(100, activity.progressBar.getProgress());
        assertTrue(context.getSharedPreferences("local_settings.prefs", 0)
                .getBoolean("local.migration_done", false));
    }
}
