/*
 * Final callback of a purchase flow. A non-null Throwable is logged and reported to the provider
 * as RedeemResult.FAILED, while success is only logged and no result is notified from here.
 */
package app.iab.flow;

import com.soltenia.iab.playbilling.IabUnlockProvider;

import app.unlock.BillingManager;
import callbacks.ResultCallback;

import java.io.Serializable;

public final class PurchaseCallback implements ResultCallback {

    public final IabUnlockProvider provider;

    public PurchaseCallback(IabUnlockProvider iabUnlockProvider) {
        this.provider = iabUnlockProvider;
    }

    @Override
    public final void onResult(Object obj, Serializable serializable) {
        Throwable error = (Throwable) serializable;
        if (error != null) {
            IabUnlockProvider.LOG.error("Purchase flow failed with exception", error);
            provider.notifyResult(BillingManager.RedeemResult.FAILED);
            return;
        }
        IabUnlockProvider.LOG.info("Purchase flow completed");
    }
}
