/*
 * Wraps a file stream so each reported read adds to a byte counter shared across streams. The
 * resulting fraction of the expected total is posted to the backup task's activity as progress.
 */
package com.soltenia.artflow.gallery;

import android.app.Activity;

import com.soltenia.artflow.ProgressRunnable;
import com.soltenia.artflow.ProgressTextUpdater;
import com.soltenia.artflow.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stream that reports its read progress to the hosting activity.
 */
public final class ProgressInputStream extends GalleryActivity.BackupTask.ByteCountingInputStream {
	public final GalleryActivity.BackupTask backupTask;
	public final AtomicLong bytesRead;
	public final long totalBytes;

	public ProgressInputStream(GalleryActivity.BackupTask backupTask, File source, AtomicLong bytesRead, long totalBytes)
	throws FileNotFoundException {
		super(new FileInputStream(source), 1024 * 64);
		this.backupTask = backupTask;
		this.bytesRead = bytesRead;
		this.totalBytes = totalBytes;
	}

	@Override
	public final void onBytesRead(int n) {
		// Because the counter is shared, the ratio covers bytes read through every stream given
		// this AtomicLong; for example, 3 MiB read of a 12 MiB total gives 0.25.
		final long total = bytesRead.addAndGet(n);
		final Activity activity = backupTask.getActivity();
		if (activity != null) {
			final float ratio = total / (float)totalBytes;
			activity.runOnUiThread(new ProgressRunnable(activity, ratio));
			// Once the count reaches the total, the temp-file-moving message is posted, and it is
			// posted again on every later read.
			if (ratio >= 1.0f) {
				final String message = activity.getString(R.string.backup_moving_temp_file);
				activity.runOnUiThread(new ProgressTextUpdater(activity, message));
			}
		}
	}
}
