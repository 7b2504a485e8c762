/*
 * Expands one purchase into a stream of service Purchase models, one per non-empty string from
 * b(), so the result suits flatMap.
 */
package app.iab.flow;

import com.android.billingclient.api.Purchase;

import java.util.function.Function;

public final class PurchaseSkuMapper implements Function {
    @Override
    public Object apply(final Object v) {
        final Purchase purchase = (Purchase) v;
        return purchase.b().stream().filter(new NonEmptyStringPredicate()).map(new PurchaseModelMapper(purchase));
    }
}
