/*
 * Builds one entitlement-service Purchase model for a single SKU, copying the order id and token
 * from the billing purchase captured at construction.
 */
package app.iab.flow;

import com.android.billingclient.api.Purchase;
import com.soltenia.iab.playbilling.IabUnlockProvider;

import java.util.function.Function;

public final class PurchaseModelMapper implements Function {
    public final Purchase purchase;

    public PurchaseModelMapper(final Purchase purchase) {
        this.purchase = purchase;
    }

    @Override
    public Object apply(final Object v) {
        final String sku = (String) v;
        final com.appspot.bytestormcoupons.entitlements.model.Purchase model = new com.appspot.bytestormcoupons.entitlements.model.Purchase();
        model.setSku(sku);
        model.setOrderId(purchase.getOrderId());
        // Reads the token key from the purchase's JSON and falls back to purchaseToken when token
        // is absent.
        model.setPurchaseToken(purchase.c.optString("token", purchase.c.optString("purchaseToken")));
        IabUnlockProvider.Logger.info("  adding item from purchases list " + sku + " " + purchase.getOrderId());
        return model;
    }
}
