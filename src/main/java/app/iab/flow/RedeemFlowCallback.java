/*
 * Completion handler for the redeem flow: an exception makes the provider report UNAVAILABLE,
 * while success only logs and reports no result.
 */
package app.iab.flow;

import com.soltenia.iab.playbilling.IabUnlockProvider;

import app.unlock.BillingManager;

import java.io.Serializable;

public final class RedeemFlowCallback implements K3.a_2, t1.b_2.a_2 {
    /**
     * Cast to IabUnlockProvider in a and to s1.d_2 in b, so only the method matching the owner's
     * type works.
     */
    public final Object owner;

    public RedeemFlowCallback(final Object owner) {
        this.owner = owner;
    }

    @Override
    public void a(final Object result, final Serializable err) {
        // The flow produces no value, so the result is cast to Void and never read.
        final Void v = (Void) result;
        final Throwable error = (Throwable) err;
        final IabUnlockProvider provider = (IabUnlockProvider) owner;
        if (null != error) {
            IabUnlockProvider.Logger.warn("Redeem flow failed with exception", error);
            provider.notifyRedeemResult(BillingManager.RedeemResult.UNAVAILABLE);
        } else {
            IabUnlockProvider.Logger.info("Redeem flow completed");
        }
    }

    @Override
    public Object b() {
        return ((s1.d_2) owner).b();
    }
}
