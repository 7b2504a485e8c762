/*
 * Predicate that keeps a Purchase only when its c() returns exactly 1 and rejects every other
 * value; input that is not a Purchase throws ClassCastException.
 */
package app.iab.flow;

import com.android.billingclient.api.Purchase;
import com.appspot.bytestormcoupons.entitlements.model.EntitlementRequestCollection;
import com.soltenia.iab.playbilling.IabUnlockProvider;

import java.util.function.Predicate;

public final class PurchasedStatePredicate implements Predicate {
    @Override // java.util.function.Predicate
    public final boolean test(Object obj) {
        Purchase purchase = (Purchase) obj;
        EntitlementRequestCollection requests = IabUnlockProvider.entitlementRequests;
        return 1 == purchase.c();
    }
}
