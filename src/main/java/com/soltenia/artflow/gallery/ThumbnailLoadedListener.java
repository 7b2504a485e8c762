package com.soltenia.artflow.gallery;

/**
 * Notifies the gallery model that the thumbnail of an entry has been loaded.
 */
public final class ThumbnailLoadedListener implements g1.c_2.b_2 {

    public final GalleryModel model;

    public ThumbnailLoadedListener(GalleryModel model) {
        this.model = model;
    }

    @Override
    public void i(Object key, Object value) {
        // The key must be a GalleryEntry. The loaded value is ignored, and only the entry is sent
        // with message 2.
        GalleryModel.GalleryEntry entry = (GalleryModel.GalleryEntry) key;
        model.sendMessage(2, entry);
    }
}
