// Stand-in for androidx.recyclerview:recyclerview-selection, which the registry does not serve:
// only the members the gallery calls, written from its callers.
package androidx.recyclerview.selection;

import androidx.annotation.NonNull;

/** Moves the keyboard focus to the item that a tap activates. */
public abstract class FocusDelegate<K> {
    public abstract void focusItem(@NonNull ItemDetailsLookup.ItemDetails<K> item);

    public abstract boolean hasFocusedItem();

    public abstract int getFocusedPosition();

    public abstract void clearFocus();
}
