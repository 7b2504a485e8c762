/*
 * Completes the update-purchases flow: an exception reports FAILED, the set from a successful
 * result goes to listeners through PurchaseUpdateConsumer with the restore flag, and a failed
 * result is only logged.
 */
package app.iab.flow;

import com.soltenia.iab.playbilling.IabUnlockProvider;

import app.unlock.BillingManager;

import java.io.Serializable;
import java.util.Set;

public final class UpdatePurchasesCallback implements K3.a_2 {
    public final IabUnlockProvider provider;
    /**
     * Fixed at construction and passed unchanged to PurchaseUpdateConsumer on every notification.
     */
    public final boolean restoreMode;

    public UpdatePurchasesCallback(final IabUnlockProvider provider, final boolean restoreMode) {
        this.provider = provider;
        this.restoreMode = restoreMode;
    }

    @Override
    public void a(final Object result, final Serializable err) {
        final IabUnlockProvider.QueryResult entitlements = (IabUnlockProvider.QueryResult) result;
        final Throwable error = (Throwable) err;
        final IabUnlockProvider provider = this.provider;
        if (null != error) {
            IabUnlockProvider.Logger.warn("Update purchases flow failed with exception", error);
            provider.notifyRedeemResult(BillingManager.RedeemResult.FAILED);
        } else {
            if (entitlements.isSuccess()) {
                provider.notifyListeners(new PurchaseUpdateConsumer(provider, (Set) entitlements.getValue(), restoreMode));
            } else {
                // Unlike the exception path, a failed result reports no redeem result to
                // listeners.
                IabUnlockProvider.Logger.info("Remote register returned error");
            }
        }
    }
}
