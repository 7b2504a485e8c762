/*
 * Predicate on (GrantorType, String) pairs that keeps only entries whose type is CODE; the
 * comparison is by reference, which works because enum constants are singletons.
 */
package app.iab.flow;

import com.appspot.bytestormcoupons.entitlements.model.EntitlementRequestCollection;
import com.soltenia.iab.playbilling.IabUnlockProvider;

import util.Pair;

import java.util.function.Predicate;

public final class LicenseCodeMatcher implements Predicate {
    @Override // java.util.function.Predicate
    public final boolean test(Object obj) {
        Pair<IabUnlockProvider.GrantorType, String> purchase = (Pair) obj;
        EntitlementRequestCollection requests = IabUnlockProvider.entitlementRequests;
        return purchase.first == IabUnlockProvider.GrantorType.CODE;
    }
}
