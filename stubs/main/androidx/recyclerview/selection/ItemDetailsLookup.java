// Stand-in for androidx.recyclerview:recyclerview-selection, which the registry does not serve:
// only the members the gallery calls, written from its callers.
package androidx.recyclerview.selection;

import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** Finds the item under a touch. */
public abstract class ItemDetailsLookup<K> {

    public abstract @Nullable ItemDetails<K> getItemDetails(@NonNull MotionEvent e);

    /** Position and key of one item, and which parts of it react to touches. */
    public abstract static class ItemDetails<K> {

        public abstract int getPosition();

        public abstract @Nullable K getSelectionKey();

        /** A tap here toggles the item's selection instead of activating it. */
        public boolean inSelectionHotspot(@NonNull MotionEvent e) {
            return false;
        }

        /** A long press here starts dragging the selection instead of selecting. */
        public boolean inDragRegion(@NonNull MotionEvent e) {
            return false;
        }
    }
}
