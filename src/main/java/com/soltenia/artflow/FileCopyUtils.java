/*
 * Copies one file stream into another with the platform FileUtils, sending progress to the
 * listener through the given executor.
 */
package com.soltenia.artflow;

import android.os.FileUtils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Executor;

public final class FileCopyUtils {

    public static void copyStream(FileInputStream source, FileOutputStream target,
                                  Executor executor, CopyProgressListener progressListener)
            throws IOException {

        // Passing null for the cancellation signal means the copy cannot be cancelled.
        FileUtils.copy(source, target, null, executor, progressListener);
    }
}
