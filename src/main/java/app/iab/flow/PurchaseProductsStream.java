/*
 * Function that turns a Purchase into a stream over its b() list, suited to a flatMap step that
 * merges the entries of many purchases into one stream.
 */
package app.iab.flow;

import com.android.billingclient.api.Purchase;
import com.appspot.bytestormcoupons.entitlements.model.EntitlementRequestCollection;
import com.soltenia.iab.playbilling.IabUnlockProvider;

import java.util.function.Function;

public final class PurchaseProductsStream implements Function {
    @Override // java.util.function.Function
    public final Object apply(Object obj) {
        Purchase purchase = (Purchase) obj;
        EntitlementRequestCollection requests = IabUnlockProvider.entitlementRequests;
        return purchase.b().stream();
    }
}
