/*
 * Passes only purchases whose state is PURCHASED; pending or unspecified purchases are rejected.
 */
package app.iab.flow;

import com.android.billingclient.api.Purchase;

import java.util.function.Predicate;

public final class PurchasedStateCheck implements Predicate {
    @Override
    public boolean test(final Object v) {
        return Purchase.PurchaseState.PURCHASED == ((Purchase) v).getPurchaseState();
    }
}
