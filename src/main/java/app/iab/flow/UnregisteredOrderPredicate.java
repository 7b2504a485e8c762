/*
 * Passes a purchase only while its order id is absent from the provider's orderIds; after
 * OrderIdRegistrar or PurchaseRegistrar adds the id, the same purchase is rejected.
 */
package app.iab.flow;

import com.android.billingclient.api.Purchase;
import com.soltenia.iab.playbilling.IabUnlockProvider;

import java.util.function.Predicate;

public final class UnregisteredOrderPredicate implements Predicate {
    public final IabUnlockProvider provider;

    public UnregisteredOrderPredicate(IabUnlockProvider provider) {
        this.provider = provider;
    }

    @Override
    public boolean test(Object p) {
        final Purchase purchase = (Purchase) p;
        return !provider.orderIds.contains(purchase.getOrderId());
    }
}
