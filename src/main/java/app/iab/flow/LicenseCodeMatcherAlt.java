/*
 * Same test as LicenseCodeMatcher on a raw Pair: true only when the first element is the CODE
 * constant; LicenseSetMerger uses it to pick code licenses from its second result.
 */
package app.iab.flow;

import com.appspot.bytestormcoupons.entitlements.model.EntitlementRequestCollection;
import com.soltenia.iab.playbilling.IabUnlockProvider;

import util.Pair;

import java.util.function.Predicate;

public final class LicenseCodeMatcherAlt implements Predicate {
    @Override // java.util.function.Predicate
    public final boolean test(Object obj) {
        Pair record = (Pair) obj;
        EntitlementRequestCollection requests = IabUnlockProvider.entitlementRequests;
        return record.first == IabUnlockProvider.GrantorType.CODE;
    }
}
