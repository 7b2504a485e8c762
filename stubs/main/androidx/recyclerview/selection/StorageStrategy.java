// Stand-in for androidx.recyclerview:recyclerview-selection, which the registry does not serve:
// only the members the gallery calls, written from its callers.
package androidx.recyclerview.selection;

/** How the selection's keys are saved in the instance state; only Long keys here. */
public final class StorageStrategy<K> {

    final Class<K> type;

    private StorageStrategy(Class<K> type) {
        this.type = type;
    }

    public static StorageStrategy<Long> createLongStorage() {
        return new StorageStrategy<>(Long.class);
    }
}
