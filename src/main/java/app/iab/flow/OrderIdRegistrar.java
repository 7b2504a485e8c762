/*
 * Logs the order id of each purchase it receives, then records it in the provider's shared
 * orderIds collection, which UnregisteredOrderPredicate reads to reject purchases already seen.
 */
package app.iab.flow;

import com.android.billingclient.api.Purchase;
import com.soltenia.iab.playbilling.IabUnlockProvider;

import java.util.function.Consumer;

public final class OrderIdRegistrar implements Consumer {
    public final IabUnlockProvider provider;

    public OrderIdRegistrar(final IabUnlockProvider provider) {
        this.provider = provider;
    }

    @Override
    public void accept(final Object v) {
        final Purchase purchase = (Purchase) v;
        final IabUnlockProvider provider = this.provider;
        IabUnlockProvider.Logger.info("Registering order id " + purchase.getOrderId());
        provider.orderIds.add(purchase.getOrderId());
    }
}
