/*
 * Predicate that keeps purchases whose JSON has acknowledged set to false.
 */
package app.iab.flow;

import com.android.billingclient.api.Purchase;
import com.appspot.bytestormcoupons.entitlements.model.EntitlementRequestCollection;
import com.soltenia.iab.playbilling.IabUnlockProvider;

import java.util.function.Predicate;

import org.json.JSONObject;

public final class UnacknowledgedPurchaseFilter implements Predicate {
    @Override // java.util.function.Predicate
    public final boolean test(Object obj) {
        Purchase purchase = (Purchase) obj;
        EntitlementRequestCollection requests = IabUnlockProvider.entitlementRequests;
        JSONObject object = purchase.c;
        // The default of true means a purchase without the acknowledged key is treated as
        // acknowledged and dropped.
        return !object.optBoolean("acknowledged", true);
    }
}
