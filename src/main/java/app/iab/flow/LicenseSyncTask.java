/*
 * Receiver that saves a full license set to a billing listener, replacing the previous licenses
 * for each grantor type, and then signals the listener as connected. It shares the
 * last-full-update timestamp setting with PurchaseUpdateConsumer. A non-empty set, or any set when
 * clearing is not allowed, is saved and refreshes the timestamp. An empty set with allowClear
 * clears licenses only once the grace period has run out.
 */
package app.iab.flow;

import com.appspot.bytestormcoupons.entitlements.model.EntitlementRequestCollection;
import com.soltenia.iab.playbilling.IabUnlockProvider;

import app.unlock.BillingManager;
import callbacks.Receiver;
import base.LocalSettings;

import java.time.Instant;
import java.util.Date;
import java.util.Set;

public final class LicenseSyncTask implements Receiver {
    public final IabUnlockProvider provider;
    public final Set productIds;
    public final boolean allowClear;

    public LicenseSyncTask(IabUnlockProvider iabUnlockProvider, Set set, boolean z) {
        this.provider = iabUnlockProvider;
        this.productIds = set;
        this.allowClear = z;
    }

    @Override // callbacks.Receiver
    public final void accept(Object obj) {
        BillingManager.BillingListener cb = (BillingManager.BillingListener) obj;
        EntitlementRequestCollection requests = IabUnlockProvider.entitlementRequests;
        IabUnlockProvider iabUnlockProvider = this.provider;
        Instant now = Instant.now();
        Set set = this.productIds;
        boolean empty = set.isEmpty();
        LocalSettings settings = iabUnlockProvider.settings;
        if (empty && this.allowClear) {
            // An empty result only clears licenses once the grace period since the last full update has passed
            long lastUpdate = settings.localPrefs.getLong("local.last_full_update_instant_seconds", 0L);
            // A missing setting reads as 0, which keeps licenses indefinitely; with lastUpdate
            // 1000, for example, licenses are cleared only after now passes second 1000 plus
            // GRACE_PERIOD.
            if (lastUpdate > 0L && now.isAfter(Instant.ofEpochSecond(lastUpdate).plus(IabUnlockProvider.GRACE_PERIOD))) {
                IabUnlockProvider.DebugLog.log("Clearing licenses (grace period elapsed)");
                for (IabUnlockProvider.GrantorType type : IabUnlockProvider.GrantorType.values()) {
                    // Clearing sets every type to the arrays built from the empty set, so each
                    // type gets an empty array, and the timestamp is not refreshed.
                    cb.setLicenses(type.getKey(), (String[]) set.stream().filter(new SkuTypeMatcher(type)).map(new SkuExtractor()).toArray(new StringArrayFactory()));
                }
            } else {
                // The stored seconds are multiplied by 1000 because Date takes milliseconds.
                IabUnlockProvider.DebugLog.log("Keeping licenses (grace period, last update: " + new Date(lastUpdate * 1000L) + ")");
            }
        } else {
            IabUnlockProvider.DebugLog.log("Saving licenses");
            for (IabUnlockProvider.GrantorType type : IabUnlockProvider.GrantorType.values()) {
                cb.setLicenses(type.getKey(), (String[]) set.stream().filter(new SkuTypeMatcher(type)).map(new SkuExtractor()).toArray(new StringArrayFactory()));
            }
            settings.putLong(now.getEpochSecond(), "local.last_full_update_instant_seconds");
        }
        // Reached on every path, so the listener is always told it is connected.
        cb.onConnected();
    }
}
