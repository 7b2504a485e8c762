/*
 * Checks the backup agent's round trip for the editor's id file and data file, with
 * ShadowFileBackupHelperBase installed. The test writes both files and backs them up into a
 * BackupDataOutput, then deletes them. It replays the recorded entities through a BackupDataInput
 * and restores, then reads the files back from disk.
 */
package com.soltenia.artflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.backup.BackupDataOutput;
import android.content.Context;
import android.os.ParcelFileDescriptor;

import backup.ShadowFileBackupHelperBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.BackupAgentController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.BackupDataOutputFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The backup agent saves the editor's id and data files and puts them back on a restore. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFileBackupHelperBase.class)
public class BackupTest {

    @Test
    public void editorFilesComeBackAfterBackupAndRestore() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Both files sit in the app's files directory, under the names that Editor defines.
        File uuid = new File(app.getFilesDir(), Editor.UUID_FILE_NAME);
        File data = new File(app.getFilesDir(), Editor.DATA_FILE_NAME);
        Files.write(uuid.toPath(), "id-1".getBytes(StandardCharsets.UTF_8));
        Files.write(data.toPath(), new byte[] {1, 2, 3});

        Backup agent = BackupAgentController.of(new Backup()).create().get();
        // The factory's output records each entity written, so the backup can be read back
        // afterwards.
        BackupDataOutput out = BackupDataOutputFactory.newInstance();
        agent.onBackup(null, out, state(app, "state1")); // a first backup has no old state

        assertTrue(uuid.delete() && data.delete());
        BackupDataInputBuilder in = BackupDataInputBuilder.newBuilder();
        // Every entity the backup wrote is copied into the restore input in order, so restore sees
        // exactly what backup produced.
        for (BackupDataEntity entity : shadowOf(out).getEntities()) {
            in.addEntity(entity);
        }
        // The 1 is the app version passed to onRestore, and state2 is a separate new-state file.
        agent.onRestore(in.build(), 1, state(app, "state2"));

        assertEquals("id-1", new String(Files.readAllBytes(uuid.toPath()), StandardCharsets.UTF_8));
        // A third byte of 3 shows that the data file came back with its content.
        assertEquals(3, Files.readAllBytes(data.toPath())[2]);
    }

    /**
     * Opens a state file in the cache directory, creating it if needed. Separate names keep the
     * backup and restore state files apart.
     */
    private static ParcelFileDescriptor state(Context app, String name) throws Exception {
        return ParcelFileDescriptor.open(new File(app.getCacheDir(), name),
                ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
    }
}
