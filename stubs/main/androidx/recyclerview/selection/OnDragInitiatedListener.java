// Stand-in for androidx.recyclerview:recyclerview-selection, which the registry does not serve:
// only the members the gallery calls, written from its callers.
package androidx.recyclerview.selection;

import android.view.MotionEvent;

import androidx.annotation.NonNull;

/** Gets a long press on a selected item's drag region. */
public interface OnDragInitiatedListener {
    boolean onDragInitiated(@NonNull MotionEvent e);
}
