package app.clip;

import android.graphics.Rect;

/**
 * The bounds that an item animation reveals (ItemAnimations), kept beside the RecyclerView's clip
 * so that whoever draws over the list can read them.
 */
public class ClipBoundsHolder {

    public Rect bounds;

    public void setBounds(Rect bounds) {
        this.bounds = bounds;
    }
}
