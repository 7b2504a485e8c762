package com.soltenia.artflow.gallery;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts files that are neither temporary nor the excluded one.
 */
public final class TempFileFilter implements FilenameFilter {

    public final String excludedName;

    public TempFileFilter(String excludedName) {
        this.excludedName = excludedName;
    }

    @Override
    public boolean accept(File dir, String name) {
        // The ".tmp" check is case-sensitive. A null excludedName excludes nothing.
        return !name.endsWith(".tmp") && !name.equals(excludedName);
    }
}
