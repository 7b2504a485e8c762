package com.soltenia.artflow.gallery;

import concurrency.KeyedExecutor;

/**
 * Notifies the gallery model that the thumbnail of an entry has been loaded.
 */
public final class ThumbnailLoadedListener implements KeyedExecutor.OnCompleteListener {

    public final GalleryModel model;

    public ThumbnailLoadedListener(GalleryModel model) {
        this.model = model;
    }

    @Override
    public void onComplete(Object key, Object value) {
        // The key must be a GalleryEntry. The loaded value is ignored, and only the entry is sent
        // with RESULT_THUMBNAIL_LOADED.
        GalleryModel.GalleryEntry entry = (GalleryModel.GalleryEntry) key;
        model.sendMessage(GalleryModel.RESULT_THUMBNAIL_LOADED, entry);
    }
}
