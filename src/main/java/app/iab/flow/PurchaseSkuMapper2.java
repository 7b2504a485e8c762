/*
 * Maps a Purchase to a stream over purchase.b(), suited to flatMap across many purchases.
 */
package app.iab.flow;

import com.android.billingclient.api.Purchase;

import java.util.function.Function;

public final class PurchaseSkuMapper2 implements Function {

    @Override
    public final Object apply(Object o) {
        Purchase purchase = (Purchase) o;
        return purchase.b().stream();
    }
}
