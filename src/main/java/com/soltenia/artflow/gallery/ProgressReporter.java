/*
 * Turns the progress of one step into overall progress for a restore task. It posts the result to
 * the task's activity on the UI thread only while an activity is attached.
 */
package com.soltenia.artflow.gallery;

import android.app.Activity;

import com.soltenia.artflow.FsUtils;
import com.soltenia.artflow.ProgressRunnable;

public final class ProgressReporter implements FsUtils.ProgressListener {

    public final GalleryActivity.RestoreTask task;
    public final long offset;
    public final long total;

    public ProgressReporter(GalleryActivity.RestoreTask task, long offset, long total) {
        this.task = task;
        this.offset = offset;
        this.total = total;
    }

    @Override
    public void onProgress(long progress) {
        final Activity activity = task.getActivity();
        if (activity != null) {
            // Example: offset 300, progress 200 and total 1000 give 0.5; multiplying by 1F avoids
            // integer division.
            final float p = (offset + progress) * 1F / total;
            activity.runOnUiThread(new ProgressRunnable(activity, p));
        }
    }
}
