/*
 * Tells one billing listener which SKUs are unlocked for each unlock type, using the entitlement
 * collection captured at construction.
 */
package app.iab.flow;

import com.appspot.bytestormcoupons.entitlements.model.EntitlementCollection;
import com.soltenia.iab.playbilling.IabUnlockProvider;

import app.unlock.BillingManager;

import java.util.Collection;
import java.util.Objects;

public final class EntitlementTypeConsumer implements K3.b_2 {
    public final IabUnlockProvider provider;
    public final EntitlementCollection collection;

    public EntitlementTypeConsumer(final IabUnlockProvider provider, final EntitlementCollection collection) {
        this.provider = provider;
        this.collection = collection;
    }

    @Override
    public void accept(final Object v) {
        final BillingManager.BillingListener listener = (BillingManager.BillingListener) v;
        final Collection skus = IabUnlockProvider.toTypedEntitlements(collection);
        // A null listener throws here, before any callback is made.
        Objects.requireNonNull(listener);
        // Called once per UnlockType even when the array is empty; for example, pairs (A, x) and
        // (B, y) give A [x], B [y] and every other type [].
        for (final IabUnlockProvider.UnlockType type : IabUnlockProvider.UnlockType.values()) {
            listener.onSkusUnlocked(type.getKey(), (String[]) skus.stream().filter(new SkuTypeMatcher(type)).map(new SkuExtractor()).toArray(new StringArrayFactory()));
        }
    }
}
