/*
 * When the reveal animation ends, sets the holder to the final bounds and removes the
 * RecyclerView's clip entirely, so the list stays unclipped once the animation finishes.
 */
package app.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Rect;

public final class ClipBoundsEndListener extends AnimatorListenerAdapter {
    public final AnimationTarget state;
    public final Rect finalBounds;

    public ClipBoundsEndListener(AnimationTarget state,
            Rect finalBounds) {
        this.state = state;
        this.finalBounds = finalBounds;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        state.holder.setBounds(finalBounds);
        if (state.recyclerView != null)
            state.recyclerView.setClipBounds(null);
    }
}
