package com.soltenia.artflow.gallery;

import android.util.Log;

import com.soltenia.artflow.GalleryUtils;

import java.io.File;
import java.util.function.Predicate;

/**
 * File filter that accepts only ARTF projects that are part of the gallery.
 */
public final class ArtfFileFilter implements Predicate<File> {

    @Override
    public boolean test(File entry) {
        // gallery files are named with a hex number
        try {
            // The parsed value is discarded. This only rejects names that are not hex numbers,
            // including ones too large for a long.
            Long.parseLong(entry.getName(), 16);
            // parseable name is not enough to believe this is
            // part of gallery - read header
            return GalleryUtils.isARTF(entry);
        } catch (Throwable t) {
            // not parseable file name or unreadable file
            Log.w("ArtFlow::Gallery",
                    "File " + entry + " is not ARTF project or is not part of gallery");

            // Any exception, including one from reading the header, rejects the entry instead of
            // propagating.
            return false;
        }
    }
}
