// Stand-in for the platform's native file backup code (libandroid_runtime's file helper, which
// Robolectric lacks): a Robolectric shadow of android.app.backup.FileBackupHelperBase, the base of
// FileBackupHelper and SharedPreferencesBackupHelper. A backup writes each existing file whole as
// one entity under its key (no change tracking through the state files); a restore writes the
// entity's data into the file. Tests name it in @Config(shadows = ...).
package backup;

import android.app.backup.BackupDataInputStream;
import android.app.backup.BackupDataOutput;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

@Implements(className = "android.app.backup.FileBackupHelperBase", isInAndroidSdk = false)
public class ShadowFileBackupHelperBase {

    @Implementation
    protected static void performBackup_checked(ParcelFileDescriptor oldState, BackupDataOutput data,
            ParcelFileDescriptor newState, String[] files, String[] keys) {
        try {
            for (int i = 0; i < files.length; i++) {
                File file = new File(files[i]);
                if (file.isFile()) {
                    byte[] bytes = Files.readAllBytes(file.toPath());
                    data.writeEntityHeader(keys[i], bytes.length);
                    data.writeEntityData(bytes, bytes.length);
                }
            }
        } catch (IOException e) {
            throw new RuntimeException("Backup failed", e);
        }
    }

    @Implementation
    protected boolean writeFile(File f, BackupDataInputStream in) {
        try (OutputStream out = new FileOutputStream(f)) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer, 0, buffer.length)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
