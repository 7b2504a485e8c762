/*
 * Turns per-file copy progress callbacks into overall migration progress for the activity.
 */
package com.soltenia.artflow;

import android.os.FileUtils;

import java.util.concurrent.atomic.AtomicLong;

public final class CopyProgressListener implements FileUtils.ProgressListener {

    public final long totalSize;
    public final AtomicLong byteCount;
    public final MigrationActivity activity;

    public CopyProgressListener(AtomicLong byteCount, long totalSize, MigrationActivity activity) {
        this.byteCount = byteCount;
        this.totalSize = totalSize;
        this.activity = activity;
    }

    @Override
    public void onProgress(long progress) {

        // progress counts only the current file, while byteCount holds the finished files, so 5000
        // done plus 200 reports 5200 of totalSize.
        MigrationActivity.updateProgress(activity, byteCount.get() + progress, totalSize);
    }
}
