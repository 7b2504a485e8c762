/*
 * Function that builds an AcknowledgeRequest from a purchase's JSON, setting only its
 * purchaseToken.
 */
package app.iab.flow;

import com.android.billingclient.api.Purchase;
import com.appspot.bytestormcoupons.entitlements.model.EntitlementRequestCollection;
import com.soltenia.iab.playbilling.IabUnlockProvider;

import billing.AcknowledgeRequest;

import java.util.function.Function;

import org.json.JSONObject;

public final class PurchaseTokenMapper implements Function {
    @Override // java.util.function.Function
    public final Object apply(Object obj) {
        Purchase purchase = (Purchase) obj;
        EntitlementRequestCollection requests = IabUnlockProvider.entitlementRequests;
        JSONObject originalJson = purchase.c;
        // The token key wins and purchaseToken is the fallback; with neither key present,
        // org.json's optString yields an empty string.
        String token = originalJson.optString("token", originalJson.optString("purchaseToken"));
        if (token == null) throw new IllegalArgumentException("Purchase token must be set");
        AcknowledgeRequest newBuilder = new AcknowledgeRequest(0);
        newBuilder.purchaseToken = token;
        return newBuilder;
    }
}
