/*
 * Predicate that keeps purchases whose a() value is not in the set given at construction.
 */
package app.iab.flow;

import com.android.billingclient.api.Purchase;
import com.appspot.bytestormcoupons.entitlements.model.EntitlementRequestCollection;
import com.soltenia.iab.playbilling.IabUnlockProvider;

import java.util.Set;
import java.util.function.Predicate;

public final class UnknownPurchaseFilter implements Predicate {
    /**
     * The set is held by reference, so later changes to it change which purchases pass.
     */
    public final Set ownedTokens;

    public UnknownPurchaseFilter(Set set) {
        this.ownedTokens = set;
    }

    @Override // java.util.function.Predicate
    public final boolean test(Object obj) {
        Purchase purchase = (Purchase) obj;
        EntitlementRequestCollection requests = IabUnlockProvider.entitlementRequests;
        String token = purchase.a();
        return !this.ownedTokens.contains(token);
    }
}
