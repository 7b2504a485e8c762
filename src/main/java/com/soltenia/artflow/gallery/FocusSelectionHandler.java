package com.soltenia.artflow.gallery;

import androidx.annotation.NonNull;

/**
 * Keeps the focus of the gallery list on the selection anchor.
 */
public final class FocusSelectionHandler extends q0.o_2<Long> {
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
    public void a() {
        // The anchor may have no view, and this check avoids calling clearFocus on null.
        if (d()) {
            support.recyclerView.I(support.anchorPosition).a.clearFocus();
        }
    }

    // focuses the view of the given item
    @Override
    public void b(@NonNull q0.u_2.a_2<Long> details) {
        support.recyclerView.I(details.a()).a.requestFocus();
    }

    // position of the anchor item
    @Override
    public int c() {
        return support.anchorPosition;
    }

    // whether the anchor item has a view
    @Override
    public boolean d() {
        return support.recyclerView.I(support.anchorPosition) != null;
    }
}
