/*
 * Checks the restore of an old gallery picked as a document tree. A folder served by a test
 * documents provider holds one painting file in a subfolder and one text file. The result for
 * request code 11 starts a migration task and a progress fragment. The activity is then recreated,
 * and the task must survive and be reattached to the new activity. After the task finishes, only
 * the painting must be in the app's gallery, at the same relative path, and the progress fragment
 * must be gone.
 */
package com.soltenia.artflow.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;

import com.soltenia.artflow.FsUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class RestoreLegacyGalleryTest {
    /**
     * Each run gets its own empty folder, which JUnit deletes afterwards.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void copiesTheArtfFilesOfTheTreeAndSurvivesRotation() throws Exception {
        // The tree holds one file whose content starts with "ARTF", inside a subfolder, and one
        // plain text file; only the first must reach the gallery.
        final File legacy = tmp.newFolder("legacy");
        final byte[] sketch = "ARTF painting data".getBytes("UTF-8");
        new File(legacy, "folder").mkdirs();
        Files.write(new File(legacy, "folder/1a2b").toPath(), sketch);
        Files.write(new File(legacy, "notes.txt").toPath(), "plain text".getBytes("UTF-8"));
        // The provider reads its root from a static field, so the field is set before the provider
        // is created under its authority.
        FolderDocumentsProvider.root = legacy;
        Robolectric.buildContentProvider(FolderDocumentsProvider.class).create(FolderDocumentsProvider.AUTHORITY);

        final ActivityController<SettingsActivity> controller =
                Robolectric.buildActivity(SettingsActivity.class).setup();
        final SettingsActivity activity = controller.get();
        // The latch is installed before the migration starts and released only after the recreate
        // below, so the copy can be held open across the rotation.
        FolderDocumentsProvider.gate = new CountDownLatch(1);
        final Uri tree = DocumentsContract.buildTreeDocumentUri(FolderDocumentsProvider.AUTHORITY, legacy.getName());
        // Request code 11 with a tree URI stands for the result of a document-tree pick.
        activity.onActivityResult(11, Activity.RESULT_OK, new Intent().setData(tree));
        final SettingsActivity.MigrationTask task = activity.migrationTask;
        activity.getFragmentManager().executePendingTransactions();
        assertNotNull(activity.getFragmentManager().findFragmentByTag("progress_fragment_tag"));

        // The recreate acts as a rotation; the same task object must pass to the new activity, and
        // its weak reference must point there.
        controller.recreate();
        final SettingsActivity rotated = controller.get();
        assertSame(task, rotated.migrationTask);
        assertSame(rotated, task.activityRef.get());

        FolderDocumentsProvider.gate.countDown();
        // The join is limited to five seconds; idling the main looper afterwards delivers the
        // task's completion to the activity.
        task.join(5000);
        shadowOf(Looper.getMainLooper()).idle();
        final File gallery = new File(FsUtils.getGalleryPath(rotated));
        assertArrayEquals(sketch, Files.readAllBytes(new File(gallery, "folder/1a2b").toPath()));
        assertFalse(new File(gallery, "notes.txt").exists());
        // Removing the progress fragment is a fragment transaction, so it has to run before the
        // lookup returns null.
        rotated.getFragmentManager().executePendingTransactions();
        assertEquals(null, rotated.getFragmentManager().findFragmentByTag("progress_fragment_tag"));
    }
}
