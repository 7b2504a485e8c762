package com.soltenia.artflow.gallery;

import org.apache.commons.compress.parallel.InputStreamSupplier;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Opens a gallery file for the parallel zip writer as a stream that reports the backup's
 * progress through the shared byte counter.
 */
public final class BackupEntrySource implements InputStreamSupplier {

    public final GalleryActivity.BackupTask task;
    public final File file;
    public final AtomicLong bytesRead;
    public final long totalBytes;

    public BackupEntrySource(GalleryActivity.BackupTask task, File file, AtomicLong bytesRead, long totalBytes) {
        this.task = task;
        this.file = file;
        this.bytesRead = bytesRead;
        this.totalBytes = totalBytes;
    }

    @Override
    public InputStream get() {
        try {
            return new ProgressInputStream(task, file, bytesRead, totalBytes);
        } catch (FileNotFoundException e) {
            throw new UncheckedIOException(e);
        }
    }
}
