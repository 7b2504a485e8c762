/*
 * Logs through the provider's debug log that a purchase was queued for local acknowledgement; it
 * only reads the purchase and changes no state.
 */
package app.iab.flow;

import com.android.billingclient.api.Purchase;
import com.appspot.bytestormcoupons.entitlements.model.EntitlementRequestCollection;
import com.soltenia.iab.playbilling.IabUnlockProvider;

import java.util.function.Consumer;

public final class AcknowledgeScheduledLogger implements Consumer {
    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        // The cast throws ClassCastException if the stream holds anything other than a Purchase.
        Purchase purchase = (Purchase) obj;
        EntitlementRequestCollection requests = IabUnlockProvider.entitlementRequests;
        IabUnlockProvider.DebugLog.log("Purchase " + purchase.a() + " scheduled for local acknowledge");
    }
}
