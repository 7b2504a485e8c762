package com.soltenia.artflow.gallery;

import android.annotation.SuppressLint;
import android.util.Log;

import com.soltenia.artflow.FsUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * The task that deletes multiple selected files sequentially, together with their legacy copies.
 */
public final class DeleteFilesTask implements Runnable {

    public final GalleryModel model;

    public final ArrayList<File> files;

    public final File sourceDir;

    public final File legacyDir;

    public final boolean deleteFolder;

    public final File folder;

    /**
     * @param model the gallery to reconfigure
     * @param files the files to delete
     * @param sourceDir the gallery dir files are deleted from
     * @param legacyDir the dir holding legacy copies of the files
     * @param deleteFolder if true, the folder must be deleted as well
     * @param folder the folder to delete
     */
    public DeleteFilesTask(GalleryModel model, ArrayList<File> files, File sourceDir,
                    File legacyDir, boolean deleteFolder, File folder) {
        this.model = model;
        this.files = files;
        this.sourceDir = sourceDir;
        this.legacyDir = legacyDir;
        this.deleteFolder = deleteFolder;
        this.folder = folder;
    }

    /**
     * The results of deleting legacy copies are ignored on purpose.
     */
    @SuppressLint("CheckResult")
    @Override
    public void run() {
        // A failure does not stop the loop. Each file that cannot be deleted sends its own -3
        // message.
        for (File victim : files) {
            // The legacy copy is touched only after the main file was deleted.
            if (FsUtils.delete(victim)) {
                // delete legacy too
                try {
                    // The legacy path mirrors the file's path relative to sourceDir. Any error
                    // here is only logged.
                    String relative = FsUtils.getRelativePath(sourceDir, victim);
                    FsUtils.delete(new File(legacyDir, relative));
                } catch (Throwable t) {
                    Log.w("ArtFlow::GalleryModel", "Cannot delete legacy file");
                }
            } else {
                // failure, go on with the remaining files
                model.handler.sendEmptyMessage(GalleryModel.RESULT_FS_MODIFICATION_FAILED);
            }
        }

        // The folder is handled after the list. The model reloads only if this delete
        // succeeds, so deleting the list alone never reloads.
        if (deleteFolder) {
            // if was required, delete the folder too
            if (FsUtils.delete(folder)) {
                // delete legacy too
                try {
                    String relative = FsUtils.getRelativePath(sourceDir, folder);
                    FsUtils.delete(new File(legacyDir, relative));
                } catch (Throwable t) {
                    Log.w("ArtFlow::GalleryModel", "Cannot delete legacy file");
                }

                // reload files
                GalleryModel.reload(model);
            } else {
                model.handler.sendEmptyMessage(GalleryModel.RESULT_FS_MODIFICATION_FAILED);
            }
        }
    }
}
