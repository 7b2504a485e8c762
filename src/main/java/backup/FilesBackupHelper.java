package backup;

import android.app.backup.FileBackupHelper;
import android.content.Context;

import com.soltenia.artflow.Editor;

/**
 * Backs up and restores the app's {@link Editor#UUID_FILE_NAME} and {@link Editor#DATA_FILE_NAME}
 * files in its files folder.
 */
public class FilesBackupHelper extends FileBackupHelper {

    public FilesBackupHelper(Context context) {
        super(context, Editor.UUID_FILE_NAME, Editor.DATA_FILE_NAME);
    }
}
