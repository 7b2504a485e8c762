/*
 * Consumer that writes a debug-log line for a purchase found to be invalid, appending the
 * purchase's a() value; it changes no state and suits a peek or forEach step.
 */
package app.iab.flow;

import com.android.billingclient.api.Purchase;
import com.appspot.bytestormcoupons.entitlements.model.EntitlementRequestCollection;
import com.soltenia.iab.playbilling.IabUnlockProvider;

import java.util.function.Consumer;

public final class InvalidPurchaseLogger implements Consumer {
    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        Purchase purchase = (Purchase) obj;
        EntitlementRequestCollection requests = IabUnlockProvider.entitlementRequests;
        IabUnlockProvider.DebugLog.log("Invalid purchase found " + purchase.a());
    }
}
