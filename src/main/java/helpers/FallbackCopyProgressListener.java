/*
 * Reports progress for the FsUtils copy path. It adds the bytes of the current file to doneBytes
 * and passes the sum, with totalBytes, to CopyProgressListener.reportProgress, which turns them
 * into the percentage. For example, 40 done plus 10 of 100 shows 50%.
 */
package helpers;

import com.soltenia.artflow.FsUtils;
import com.soltenia.artflow.settings.SettingsActivity;

/**
 * CopyProgressListener for the copy through FsUtils, used up to Android Q.
 */
public final class FallbackCopyProgressListener implements FsUtils.ProgressListener {
    public final SettingsActivity.MigrationTask task;
    public final long doneBytes;
    public final long totalBytes;

    public FallbackCopyProgressListener(SettingsActivity.MigrationTask task, long doneBytes, long totalBytes) {
        this.task = task;
        this.doneBytes = doneBytes;
        this.totalBytes = totalBytes;
    }

    @Override
    public void onProgress(long size) {
        CopyProgressListener.reportProgress(task, doneBytes + size, totalBytes);
    }
}
