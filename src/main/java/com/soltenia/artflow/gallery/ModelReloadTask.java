/*
 * Wraps the static GalleryModel.reload call in a Runnable so it can be posted or run as a task.
 */
package com.soltenia.artflow.gallery;

public final class ModelReloadTask implements Runnable {

    public final GalleryModel model;

    public ModelReloadTask(GalleryModel model) {
        this.model = model;
    }

    @Override
    public void run() {
        GalleryModel.reload(model);
    }
}
