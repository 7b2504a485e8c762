/*
 * Predicate that rejects purchases whose b() list holds only entries matching
 * EmptyStringPredicate, logging a warning for each rejected purchase.
 */
package app.iab.flow;

import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.appspot.bytestormcoupons.entitlements.model.EntitlementRequestCollection;
import com.soltenia.iab.playbilling.IabUnlockProvider;

import java.util.function.Predicate;

public final class ProductlessPurchaseFilter implements Predicate {
    @Override // java.util.function.Predicate
    public final boolean test(Object obj) {
        Purchase purchase = (Purchase) obj;
        EntitlementRequestCollection requests = IabUnlockProvider.entitlementRequests;
        // allMatch is true on an empty stream, so a purchase with an empty b() list is also
        // rejected.
        if (purchase.b().stream().allMatch(new EmptyStringPredicate())) {
            Log.w("PlayBilling", "Invalid purchase " + purchase.a() + ": do not have any products");
            return false;
        }
        return true;
    }
}
