/*
 * Pairs the clip-bounds holder with an optional RecyclerView so that one animated value can update
 * both. recyclerView may be null.
 */
package app.animation;

import androidx.recyclerview.widget.RecyclerView;

import app.clip.ClipBoundsHolder;

public final class AnimationTarget {
    public final ClipBoundsHolder holder;
    public final RecyclerView recyclerView;

    public AnimationTarget(ClipBoundsHolder holder,
            RecyclerView recyclerView) {
        this.holder = holder;
        this.recyclerView = recyclerView;
    }
}
