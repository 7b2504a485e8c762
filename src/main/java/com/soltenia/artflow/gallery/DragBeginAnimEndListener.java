/*
 * Detaches a drag-begin decoration from its list when the animation this listener is attached to
 * ends.
 */
package com.soltenia.artflow.gallery;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * Removes the drag-begin decoration from the list once its animation ends.
 */
public final class DragBeginAnimEndListener extends AnimatorListenerAdapter {
    public final SelectionSupport.DragBeginDecoration decoration;

    public DragBeginAnimEndListener(SelectionSupport.DragBeginDecoration decoration) {
        this.decoration = decoration;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // The recycler view is reached through the decoration's own selection support, so the
        // listener keeps no other reference to the list.
        decoration.selectionSupport.recyclerView.removeItemDecoration(decoration);
    }
}
