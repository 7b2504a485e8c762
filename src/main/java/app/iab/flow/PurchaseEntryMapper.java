/*
 * Function that wraps a product id string in a Pair tagged PURCHASE, the same (GrantorType,
 * String) shape that LicenseCodeMatcher and LicenseSetMerger work on.
 */
package app.iab.flow;

import com.appspot.bytestormcoupons.entitlements.model.EntitlementRequestCollection;
import com.soltenia.iab.playbilling.IabUnlockProvider;

import util.Pair;

import java.util.function.Function;

public final class PurchaseEntryMapper implements Function {
    @Override // java.util.function.Function
    public final Object apply(Object obj) {
        String pid = (String) obj;
        EntitlementRequestCollection requests = IabUnlockProvider.entitlementRequests;
        return new Pair<>(IabUnlockProvider.GrantorType.PURCHASE, pid);
    }
}
