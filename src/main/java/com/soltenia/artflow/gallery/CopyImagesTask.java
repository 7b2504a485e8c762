package com.soltenia.artflow.gallery;

import com.soltenia.artflow.FsUtils;
import com.soltenia.artflow.GalleryUtils;
import com.soltenia.artflow.Metadata;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The task that copies multiple image entries to current folder as separate images.
 */
public final class CopyImagesTask implements Runnable {

    public final GalleryModel model;

    public final ArrayList<GalleryModel.GalleryEntry> items;

    public final int insertPosition;

    /**
     * @param model the gallery to add copies to
     * @param items the copied images
     * @param insertPosition position the copies are inserted at, delivered as arg1 of the
     *                       message sent when copying is complete
     */
    public CopyImagesTask(GalleryModel model,
                   ArrayList<GalleryModel.GalleryEntry> items,
                   int insertPosition) {
        this.model = model;
        this.items = items;
        this.insertPosition = insertPosition;
    }

    @Override
    public void run() {
        final ArrayList<GalleryModel.GalleryEntry> added = new ArrayList<>(items.size());
        // A single 64 KiB buffer is reused for every copy.
        final byte[] stash = new byte[0x10000];
        for (GalleryModel.GalleryEntry entry : items) {
            final File duplicate = new File(model.getFolder(),
                    FsUtils.getNewImageFileName(model.getActivity()));

            final GalleryModel.ImageItem image = (GalleryModel.ImageItem) entry;

            // The current image is saved through saveCurrentAs, and its path may be null.
            if (image.current) {
                String s = image.file == null ? null : image.file.getAbsolutePath();
                GalleryUtils.saveCurrentAs(s, duplicate.getAbsolutePath());
            } else {
                if (FsUtils.copySafe(image.file, duplicate, stash)) {
                    // reset timestamp
                    Metadata metadata = GalleryUtils.loadMetadata(model.getActivity(), duplicate);
                    // The metadata is rewritten only when a positive timestamp has to be cleared.
                    if (metadata.timestamp > 0) {
                        metadata.timestamp = 0;
                        GalleryUtils.saveMetadata(model.getActivity(), duplicate, metadata);
                    }
                } else {
                    // failure
                    model.handler.sendEmptyMessage(GalleryModel.RESULT_FS_MODIFICATION_FAILED);
                    // Copies made before this entry stay on disk but are not reported to the
                    // model.
                    return;
                }
            }

            // A copy is never marked as current, even when its source was.
            added.add(model.new ImageItem(model.getActivity(), duplicate, false,
                    image.version, image.size, image.layersCount));
        }

        // The list is reversed so the last copied image comes first. Copies A, B, C are delivered
        // as C, B, A.
        Collections.reverse(added);
        // The message carries what RESULT_RANGE_INSERTED, arg1 the insert position, arg2 the
        // number of copies and obj the list.
        model.handler.sendMessage(model.handler.obtainMessage(
                GalleryModel.RESULT_RANGE_INSERTED, insertPosition, added.size(), added));
    }
}
