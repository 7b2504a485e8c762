package com.soltenia.artflow.gallery;

import androidx.annotation.NonNull;
import androidx.recyclerview.selection.FocusDelegate;
import androidx.recyclerview.selection.ItemDetailsLookup;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Keeps the focus of the gallery list on the selection anchor.
 */
public final class FocusSelectionHandler extends FocusDelegate<Long> {
    /**
     * Every method reads recyclerView and anchorPosition at call time, so they follow changes to
     * the anchor.
     */
    public final SelectionSupport support;

    public FocusSelectionHandler(SelectionSupport support) {
        this.support = support;
    }

    // clears focus of the anchor item view
    @Override
    public void clearFocus() {
        // The anchor may have no view, and this check avoids calling clearFocus on null.
        if (hasFocusedItem()) {
            support.recyclerView.findViewHolderForAdapterPosition(support.anchorPosition).itemView.clearFocus();
        }
    }

    // focuses the view of the given item
    @Override
    public void focusItem(@NonNull ItemDetailsLookup.ItemDetails<Long> details) {
        RecyclerView.ViewHolder holder = support.recyclerView.findViewHolderForAdapterPosition(details.getPosition());
        if (holder != null)
            holder.itemView.requestFocus();
    }

    // position of the anchor item
    @Override
    public int getFocusedPosition() {
        return support.anchorPosition;
    }

    // whether the anchor item has a view
    @Override
    public boolean hasFocusedItem() {
        return support.recyclerView.findViewHolderForAdapterPosition(support.anchorPosition) != null;
    }
}
