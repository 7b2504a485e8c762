/*
 * Finishes a restore-purchases flow: an exception reports FAILED, an empty license set reports
 * PURCHASES_NOT_FOUND, and any other set is applied through updateEntitlements.
 */
package app.iab.flow;

import com.soltenia.iab.playbilling.IabUnlockProvider;

import app.unlock.BillingManager;

import java.io.Serializable;
import java.util.Set;

public final class RestorePurchasesCallback implements K3.a_2 {
    public final IabUnlockProvider provider;

    public RestorePurchasesCallback(final IabUnlockProvider provider) {
        this.provider = provider;
    }

    @Override
    public void a(final Object result, final Serializable err) {
        final Set licenseCodes = (Set) result;
        final Throwable error = (Throwable) err;
        final IabUnlockProvider provider = this.provider;
        if (null != error) {
            IabUnlockProvider.Logger.warn("Restore purchases failed with exception", error);
            provider.notifyRedeemResult(BillingManager.RedeemResult.FAILED);
        } else {
            // When err is null, the result must be a non-null Set, because isEmpty is called on it
            // without a check; a set of two codes, for example, skips the not-found report.
            if (licenseCodes.isEmpty()) {
                IabUnlockProvider.Logger.info("Licenses not found in purchase history (or purchases are invalid)");
                provider.notifyRedeemResult(BillingManager.RedeemResult.PURCHASES_NOT_FOUND);
            } else {
                provider.updateEntitlements(licenseCodes);
            }
        }
    }
}
