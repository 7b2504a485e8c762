package com.soltenia.artflow.gallery;

import android.text.TextUtils;
import android.util.Pair;

import com.soltenia.artflow.GalleryUtils;
import com.soltenia.artflow.Metadata;

import java.io.File;

/**
 * The task that updates title and dpi of the given file in background.
 */
public final class UpdateMetadataTask implements Runnable {
    public final GalleryModel model;
    public final File file;
    public final String title;
    public final int dpi;

    /**
     * @param model the gallery model
     * @param path the path of the file to modify
     * @param title the new title
     * @param dpi the new dpi
     */
    public UpdateMetadataTask(GalleryModel model, File path, String title, int dpi) {
        this.model = model;
        file = path;
        this.title = title;
        this.dpi = dpi;
    }

    @Override
    public void run() {
        final Metadata md;
        try {
            // Metadata is read under the read lock and written under the write lock.
            model.lock.readLock().lock();
            md = GalleryUtils.loadMetadata(model.getActivity(), file);
            // A missing timestamp is filled from the file's modification time, so it is written
            // back whenever a save happens.
            if (md.timestamp <= 0 && file != null) {
                md.timestamp = file.lastModified();
            }
        } finally {
            model.lock.readLock().unlock();
        }

        // The file is saved only when title or dpi differ. TextUtils.equals treats two nulls as
        // equal.
        if (!TextUtils.equals(md.title, title) || md.dpi != dpi) {
            md.title = title;
            md.dpi = dpi;

            try {
                model.lock.writeLock().lock();
                GalleryUtils.saveMetadata(model.getActivity(), file, md);
            } finally {
                model.lock.writeLock().unlock();
            }

            // Message -2 is sent only after a save and carries the file with its new metadata.
            model.sendMessage(
                    GalleryModel.RESULT_FILE_METADATA_SET,
                    new Pair(file, md));
        }
    }
}
