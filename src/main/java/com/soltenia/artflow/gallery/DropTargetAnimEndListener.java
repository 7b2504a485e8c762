/*
 * Detaches a drop-target decoration from its list when the animation this listener is attached to
 * ends.
 */
package com.soltenia.artflow.gallery;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * Removes the drop-target decoration from the list once its animation ends.
 */
public final class DropTargetAnimEndListener extends AnimatorListenerAdapter {
    public final SelectionSupport.DropTargetDecoration decoration;

    public DropTargetAnimEndListener(SelectionSupport.DropTargetDecoration decoration) {
        this.decoration = decoration;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // onAnimationEnd also runs after an animation is cancelled, so the decoration is removed
        // in that case too.
        decoration.selectionSupport.recyclerView.removeItemDecoration(decoration);
    }
}
