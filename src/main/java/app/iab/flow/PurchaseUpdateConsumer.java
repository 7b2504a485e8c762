/*
 * Receiver that adds a product set to a billing listener per grantor type, optionally reports an
 * empty set as a failed redeem, and records the current time as the last full update.
 * LicenseSyncTask reads the same timestamp key for its grace period, so this call restarts that
 * period even when nothing was found.
 */
package app.iab.flow;

import android.util.Log;

import com.appspot.bytestormcoupons.entitlements.model.EntitlementRequestCollection;
import com.soltenia.iab.playbilling.IabUnlockProvider;

import app.unlock.BillingManager;
import callbacks.Receiver;

import java.time.Instant;
import java.util.Set;

public final class PurchaseUpdateConsumer implements Receiver {
    public final IabUnlockProvider provider;
    public final Set productIds;
    public final boolean reportMissing;

    public PurchaseUpdateConsumer(IabUnlockProvider iabUnlockProvider, Set set, boolean z) {
        this.provider = iabUnlockProvider;
        this.productIds = set;
        this.reportMissing = z;
    }

    @Override // callbacks.Receiver
    public final void accept(Object obj) {
        BillingManager.BillingListener cb = (BillingManager.BillingListener) obj;
        EntitlementRequestCollection requests = IabUnlockProvider.entitlementRequests;
        IabUnlockProvider iabUnlockProvider = this.provider;
        Set set = this.productIds;
        IabUnlockProvider.GrantorType[] values = IabUnlockProvider.GrantorType.values();
        for (IabUnlockProvider.GrantorType type : values) {
            cb.addLicenses(type.getKey(), (String[]) set.stream().filter(new SkuTypeMatcher(type)).map(new SkuExtractor()).toArray(new StringArrayFactory()));
        }
        // The empty check comes after the add loop, so the listener still gets one empty array per
        // type before PURCHASES_NOT_FOUND.
        if (this.reportMissing && set.isEmpty()) {
            EntitlementRequestCollection requests1 = IabUnlockProvider.entitlementRequests;
            Log.e("PlayBilling", "Update purchase flow failed - purchases not delivered or invalid");
            cb.onRedeemResult(BillingManager.RedeemResult.PURCHASES_NOT_FOUND);
        }
        iabUnlockProvider.settings.putLong(Instant.now().getEpochSecond(), "local.last_full_update_instant_seconds");
    }
}
