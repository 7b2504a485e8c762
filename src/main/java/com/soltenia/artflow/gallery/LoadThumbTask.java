/*
 * Loads a thumbnail for one gallery entry as a Callable: image entries get a single-image
 * thumbnail, and every other kind gets a composite built from the entry's file.
 */
package com.soltenia.artflow.gallery;

import com.soltenia.artflow.GalleryUtils;

import java.util.concurrent.Callable;

/**
 * Task that loads the thumbnail for given gallery entry.
 */
public final class LoadThumbTask implements Callable {

    public final GalleryModel.GalleryEntry item;
    public final GalleryModel model;

    public LoadThumbTask(GalleryModel model, GalleryModel.GalleryEntry item) {
        this.model = model;
        this.item = item;
    }

    @Override
    public Object call() {
        // An image marked current passes null instead of its file to loadThumb.
        return GalleryModel.GalleryEntry.EntryKind.IMAGE == item.getKind() ?
                GalleryUtils.loadThumb(model.getActivity(),
                        ((GalleryModel.ImageItem) item).current ? null : item.getFile()) :
                GalleryUtils.loadThumbComposite(model.getActivity(), item.getFile());
    }
}
