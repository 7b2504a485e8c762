package helpers;

import androidx.documentfile.provider.DocumentFile;

import java.util.function.ToLongFunction;

/**
 * The size of a document, for summing the bytes to copy.
 */
public final class FileSizeMapper implements ToLongFunction<DocumentFile> {
    @Override
    public long applyAsLong(DocumentFile file) {
        return file.length();
    }
}
