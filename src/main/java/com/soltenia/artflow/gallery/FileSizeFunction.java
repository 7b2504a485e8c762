/*
 * Maps a file to its length in bytes; File.length yields 0 when the file does not exist.
 */
package com.soltenia.artflow.gallery;

import java.io.File;
import java.util.function.ToLongFunction;

public final class FileSizeFunction implements ToLongFunction<File> {

    @Override
    public long applyAsLong(File file) {
        return file.length();
    }
}
