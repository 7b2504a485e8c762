/*
 * Callback for a purchase query: it turns the result code and purchase list into a QueryResult and
 * emits it on the stored Emitter once per call.
 */
package app.iab.flow;

import android.util.Log;

import com.android.billingclient.api.b_2;
import com.appspot.bytestormcoupons.entitlements.model.EntitlementRequestCollection;
import com.soltenia.iab.playbilling.IabUnlockProvider;

import async.Emitter;

import java.util.List;
import java.util.stream.Collectors;

public final class PurchaseQueryCallback {
    public final IabUnlockProvider provider;
    public final Emitter listener;

    public PurchaseQueryCallback(IabUnlockProvider iabUnlockProvider, Emitter emitter) {
        this.provider = iabUnlockProvider;
        this.listener = emitter;
    }

    public final void onPurchasesQueried(b_2 result, List purchases) {
        EntitlementRequestCollection requests = IabUnlockProvider.entitlementRequests;
        IabUnlockProvider iabUnlockProvider = this.provider;
        int responseCode = result.a;
        Emitter emitter = this.listener;
        // Any non-zero code counts as failure and emits a failed result with a null value,
        // ignoring the list.
        if (responseCode != 0) {
            Log.w("PlayBilling", "Purchase query failed " + result.c);
            emitter.emit(new IabUnlockProvider.QueryResult(null, true));
        } else {
            // peek runs only for purchases that passed both filters, so OrderIdRegistrar sees just
            // the purchases that end up in the result, and only when collect runs.
            List result2 = (List) purchases.stream().filter(new PurchasedStateFilter()).filter(new UnregisteredOrderPredicate(iabUnlockProvider)).peek(new OrderIdRegistrar(iabUnlockProvider)).collect(Collectors.toList());
            emitter.emit(new IabUnlockProvider.QueryResult(result2, false));
        }
    }
}
