/*
 * Spaces grid items by putting the owning GalleryGridView's itemSpacing above and to the left of
 * each item.
 */
package com.soltenia.artflow.widget;

import android.graphics.Rect;
import android.view.View;
import android.widget.Space;

import androidx.recyclerview.widget.RecyclerView;

public final class GridSpacingDecoration extends RecyclerView.ItemDecoration {

    public final GalleryGridView gridView;

    public GridSpacingDecoration(GalleryGridView gridView) {
        this.gridView = gridView;
    }

    @Override
    public final void getItemOffsets(Rect outRect, View view,
                        RecyclerView parent, RecyclerView.State state) {
        // Space views get no offset, and right and bottom are never set.
        if (!(view instanceof Space)) {
            outRect.top = gridView.itemSpacing;
            outRect.left = gridView.itemSpacing;
        }
    }
}
