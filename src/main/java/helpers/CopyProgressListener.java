package helpers;

import android.app.Activity;
import android.os.FileUtils;

import com.soltenia.artflow.ProgressTextUpdater;
import com.soltenia.artflow.settings.SettingsActivity;

/**
 * Progress of one file of the legacy gallery restore. progress counts bytes of the current file;
 * doneBytes holds the files before it, so the busy message shows the share of all bytes.
 */
public final class CopyProgressListener implements FileUtils.ProgressListener {
    public final SettingsActivity.MigrationTask task;
    public final long doneBytes;
    public final long totalBytes;

    public CopyProgressListener(SettingsActivity.MigrationTask task, long doneBytes, long totalBytes) {
        this.task = task;
        this.doneBytes = doneBytes;
        this.totalBytes = totalBytes;
    }

    @Override
    public void onProgress(long progress) {
        reportProgress(task, doneBytes + progress, totalBytes);
    }

    /**
     * Shows the percentage in the busy message of the activity the task is attached to, if any.
     */
    public static void reportProgress(SettingsActivity.MigrationTask task, long done, long total) {
        final Activity activity = task.activityRef.get();
        if (activity != null && total > 0) {
            activity.runOnUiThread(new ProgressTextUpdater(activity, (done * 100 / total) + "%"));
        }
    }
}
