/*
 * Ignores its input and returns whatever the provider's queryPurchases returns; the incoming value
 * is never read, so null is accepted too.
 */
package app.iab.flow;

import com.soltenia.iab.playbilling.IabUnlockProvider;

public final class UnlockedSkusSupplier implements K3.c_2 {
    public final IabUnlockProvider provider;

    public UnlockedSkusSupplier(final IabUnlockProvider provider) {
        this.provider = provider;
    }

    @Override
    public Object apply(final Object v) {
        return provider.queryPurchases();
    }
}
