package com.soltenia.artflow.gallery;

import java.util.function.ToLongFunction;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;

/**
 * This is the counterpart of FileSizeFunction for zip entries. It returns their size
 * unchanged.
 */
public final class ArchiveEntrySizeFunction implements ToLongFunction<ZipArchiveEntry> {

    @Override
    public long applyAsLong(ZipArchiveEntry entry) {
        return entry.getSize();
    }
}
