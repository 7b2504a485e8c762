// Stand-in for androidx.recyclerview:recyclerview-selection, which the registry does not serve:
// only the members the gallery calls, written from its callers.
package androidx.recyclerview.selection;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the selected keys of a RecyclerView. A tap activates an item, or toggles it while a
 * selection exists; a long press selects an item, or starts a drag on a selected one. Bound items
 * are told of their change with the payload {@link #SELECTION_CHANGED_MARKER}.
 */
public class SelectionTracker<K> {

    public static final String SELECTION_CHANGED_MARKER = "Selection-Changed";

    private static final String STATE_PREFIX = "androidx.recyclerview.selection:";
    private static final String STATE_TYPE = "androidx.recyclerview.selection.type";
    private static final String STATE_ENTRIES = "androidx.recyclerview.selection.entries";

    /** Told when an item's state or the whole selection changes. */
    public abstract static class SelectionObserver<K> {
        public void onItemStateChanged(@NonNull K key, boolean selected) {}

        public void onSelectionChanged() {}

        public void onSelectionRestored() {}
    }

    private final String id;
    private final ItemKeyProvider<K> keyProvider;
    private final StorageStrategy<K> storage;
    private final RecyclerView.Adapter<?> adapter;
    private final Selection<K> selection = new Selection<>();
    private final List<SelectionObserver<K>> observers = new ArrayList<>();

    SelectionTracker(String id, ItemKeyProvider<K> keyProvider, StorageStrategy<K> storage,
                     RecyclerView.Adapter<?> adapter) {
        this.id = id;
        this.keyProvider = keyProvider;
        this.storage = storage;
        this.adapter = adapter;
    }

    public void addObserver(@NonNull SelectionObserver<K> observer) {
        observers.add(observer);
    }

    public boolean hasSelection() {
        return !selection.isEmpty();
    }

    @NonNull
    public Selection<K> getSelection() {
        return selection;
    }

    public boolean isSelected(@Nullable K key) {
        return selection.contains(key);
    }

    public boolean select(@NonNull K key) {
        if (!selection.keys.add(key))
            return false;
        itemChanged(key, true);
        selectionChanged();
        return true;
    }

    public boolean deselect(@NonNull K key) {
        if (!selection.keys.remove(key))
            return false;
        itemChanged(key, false);
        selectionChanged();
        return true;
    }

    public boolean clearSelection() {
        if (selection.isEmpty())
            return false;
        List<K> cleared = new ArrayList<>(selection.keys);
        selection.keys.clear();
        for (K key : cleared)
            itemChanged(key, false);
        selectionChanged();
        return true;
    }

    private void itemChanged(K key, boolean selected) {
        int position = keyProvider.getPosition(key);
        if (position >= 0 && adapter != null)
            adapter.notifyItemChanged(position, SELECTION_CHANGED_MARKER);
        for (int i = observers.size() - 1; i >= 0; i--)
            observers.get(i).onItemStateChanged(key, selected);
    }

    private void selectionChanged() {
        for (int i = observers.size() - 1; i >= 0; i--)
            observers.get(i).onSelectionChanged();
    }

    public void onSaveInstanceState(@NonNull Bundle state) {
        if (selection.isEmpty())
            return;
        long[] entries = new long[selection.size()];
        int i = 0;
        // Every key is cast to Long, so this stub can only save long keys; the library instead
        // hands the keys to its StorageStrategy, which also supports String and Parcelable keys.
        for (K key : selection)
            entries[i++] = (Long) key;
        Bundle bundle = new Bundle();
        bundle.putString(STATE_TYPE, storage.type.getCanonicalName());
        bundle.putLongArray(STATE_ENTRIES, entries);
        state.putBundle(STATE_PREFIX + id, bundle);
    }

    @SuppressWarnings("unchecked")
    public void onRestoreInstanceState(@Nullable Bundle state) {
        Bundle bundle = state == null ? null : state.getBundle(STATE_PREFIX + id);
        if (bundle == null || !storage.type.getCanonicalName().equals(bundle.getString(STATE_TYPE)))
            return;
        long[] entries = bundle.getLongArray(STATE_ENTRIES);
        if (entries == null || entries.length == 0)
            return;
        for (long key : entries)
            selection.keys.add((K) Long.valueOf(key));
        for (int i = observers.size() - 1; i >= 0; i--)
            observers.get(i).onSelectionRestored();
    }

    /** Makes a tracker and routes the view's taps and long presses to it. */
    public static final class Builder<K> {
        private final String id;
        private final RecyclerView view;
        private final ItemKeyProvider<K> keyProvider;
        private final ItemDetailsLookup<K> detailsLookup;
        private final StorageStrategy<K> storage;
        private OnItemActivatedListener<K> activatedListener;
        private OnDragInitiatedListener dragListener;
        private FocusDelegate<K> focusDelegate;

        public Builder(@NonNull String selectionId, @NonNull RecyclerView view,
                       @NonNull ItemKeyProvider<K> keyProvider,
                       @NonNull ItemDetailsLookup<K> detailsLookup,
                       @NonNull StorageStrategy<K> storage) {
            this.id = selectionId;
            this.view = view;
            this.keyProvider = keyProvider;
            this.detailsLookup = detailsLookup;
            this.storage = storage;
        }

        public Builder<K> withOnItemActivatedListener(@NonNull OnItemActivatedListener<K> listener) {
            activatedListener = listener;
            return this;
        }

        public Builder<K> withOnDragInitiatedListener(@NonNull OnDragInitiatedListener listener) {
            dragListener = listener;
            return this;
        }

        public Builder<K> withFocusDelegate(@NonNull FocusDelegate<K> delegate) {
            focusDelegate = delegate;
            return this;
        }

        public SelectionTracker<K> build() {
            final SelectionTracker<K> tracker = new SelectionTracker<>(id, keyProvider, storage, view.getAdapter());
            final GestureDetector detector = new GestureDetector(view.getContext(),
                    new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(@NonNull MotionEvent e) {
                    ItemDetailsLookup.ItemDetails<K> item = detailsLookup.getItemDetails(e);
                    if (item == null || item.getSelectionKey() == null)
                        return false;
                    K key = item.getSelectionKey();
                    if (tracker.hasSelection() || item.inSelectionHotspot(e)) {
                        if (tracker.isSelected(key))
                            tracker.deselect(key);
                        else
                            tracker.select(key);
                        return true;
                    }
                    if (focusDelegate != null)
                        focusDelegate.focusItem(item);
                    return activatedListener != null && activatedListener.onItemActivated(item, e);
                }

                @Override
                public void onLongPress(@NonNull MotionEvent e) {
                    ItemDetailsLookup.ItemDetails<K> item = detailsLookup.getItemDetails(e);
                    if (item == null || item.getSelectionKey() == null)
                        return;
                    K key = item.getSelectionKey();
                    if (tracker.isSelected(key) && item.inDragRegion(e)) {
                        if (dragListener != null)
                            dragListener.onDragInitiated(e);
                    } else {
                        tracker.select(key);
                    }
                }
            });
            // Touches only feed the tap and long-press detector and are never intercepted, so this
            // stub has no drag-to-extend or band selection, both of which the library offers.
            view.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
                @Override
                public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                    detector.onTouchEvent(e);
                    return false;
                }
            });
            return tracker;
        }
    }
}
