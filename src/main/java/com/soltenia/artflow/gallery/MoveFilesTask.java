package com.soltenia.artflow.gallery;

import com.soltenia.artflow.FsUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * The task that moves all selected files from source folder to destination one.
 */
public final class MoveFilesTask implements Runnable {

     public final GalleryModel model;

     public final String newName;

     public final File dir;

     public final ArrayList<File> files;

     public final boolean deleteSourceDir;

    /**
     * @param model the gallery to reconfigure
     * @param newName name of the destination folder. If null, the
     *                parent folder will be used
     * @param dir the current folder (source folder of the files)
     * @param files the list of files to move
     * @param deleteSourceDir if source folder should be deleted after all files
     *                        were moved successfully
     */
    public MoveFilesTask(GalleryModel model, String newName, File dir,
                  ArrayList<File> files, boolean deleteSourceDir) {
         this.model = model;
         this.newName = newName;
         this.dir = dir;
         this.files = files;
         this.deleteSourceDir = deleteSourceDir;
    }

    @Override
    public void run() {
        // When newName is null the files move up to the parent of dir.
        final File newDir = newName == null ?
                dir.getParentFile() :
                new File(dir, newName);
        // The mkdir result is ignored because the folder may already exist. isDirectory decides
        // instead. Only one level is created.
        newDir.mkdir();

        if (newDir.isDirectory()) {
            for (File toMove : files) {
                // Moving stops at the first failure, and files already moved stay in newDir.
                if (!FsUtils.moveTo(toMove, newDir)) {
                    // failure
                    model.handler.sendEmptyMessage(GalleryModel.RESULT_FS_MODIFICATION_FAILED);
                    return;
                }
            }

            // The source folder is deleted only after every file moved.
            if (deleteSourceDir) {
                // if required, delete the source gallery folder
                if (FsUtils.delete(dir)) {
                    // reload files
                    GalleryModel.reload(model);
                } else {
                    model.handler.sendEmptyMessage(GalleryModel.RESULT_FS_MODIFICATION_FAILED);
                }
            } else if (newName != null) {
                // otherwise, insert the destination folder
                model.sendMessage(GalleryModel.RESULT_ITEM_INSERTED,
                        model.new FolderItem(newDir, false));
            }
        } else {
            model.handler.sendEmptyMessage(GalleryModel.RESULT_FS_MODIFICATION_FAILED);
        }
    }
}
