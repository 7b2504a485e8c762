package items;

import androidx.annotation.NonNull;

import app.unlock.BillingManager;

/** Receivers of unlocked items. */
public final class ItemRegistry {

    /** A billing listener that takes only the items added. */
    public abstract static class ItemAdder implements BillingManager.BillingListener {
        public abstract void addItems(@NonNull String groupId, @NonNull String... itemIds);

        @Override
        public void onItemsAdded(@NonNull String groupId, @NonNull String... itemIds) {
            addItems(groupId, itemIds);
        }
    }
}
