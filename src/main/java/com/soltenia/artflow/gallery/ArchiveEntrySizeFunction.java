package com.soltenia.artflow.gallery;

import java.util.function.ToLongFunction;

import org.apache.commons.compress.archivers.zip.I_2;

/**
 * This is the counterpart of FileSizeFunction for I_2 entries. It returns their k_3 field
 * unchanged.
 */
public final class ArchiveEntrySizeFunction implements ToLongFunction<I_2> {

    @Override
    public long applyAsLong(I_2 entry) {
        return entry.k_3;
    }
}
