package com.soltenia.artflow.gallery;

import com.soltenia.artflow.FsUtils;

import java.io.File;

/**
 * The task that moves (renames) given source file to given target destination. Then updates
 * current gallery entry.
 */
public final class RenameFileTask implements Runnable {

    public final GalleryModel model;
    public final GalleryModel.GalleryEntry entry;
    public final File source;
    public final File target;

    public RenameFileTask(GalleryModel model, File source, File target,
                   GalleryModel.GalleryEntry entry) {
        this.model = model;
        this.source = source;
        this.target = target;
        this.entry = entry;
    }

    /**
     * renameTo can fail, for example across file systems, so moving the files into a new target
     * folder is the fallback. The old entry's RESULT_ITEM_REMOVED is sent before the renamed
     * folder's RESULT_ITEM_INSERTED.
     */
    @Override
    public void run() {
        // move to target file
        if (source.renameTo(target) || (target.mkdir() && FsUtils.moveTo(source, target) && source.delete())) {
            // remove the old entry
            model.sendMessage(GalleryModel.RESULT_ITEM_REMOVED, entry);

            // insert the target folder
            model.sendMessage(GalleryModel.RESULT_ITEM_INSERTED,
                    model.new FolderItem(target, false));
        } else {
            // failure
            model.handler.sendEmptyMessage(GalleryModel.RESULT_FS_MODIFICATION_FAILED);
        }
    }
}
