/*
 * Consumes the promo product lookup result. Found details stamp the current time into
 * local.promo_check_timestamp, which shouldCheckPromo compares with its interval, and are passed
 * on through provider.withProductDetails; a missing product is only logged.
 */
package app.iab.flow;

import android.util.Log;

import com.android.billingclient.api.ProductDetails;
import com.soltenia.iab.playbilling.IabUnlockProvider;

import callbacks.ResultConsumer;

public final class PromoProductHandler implements ResultConsumer {
    public final IabUnlockProvider provider;

    public PromoProductHandler(IabUnlockProvider iabUnlockProvider) {
        this.provider = iabUnlockProvider;
    }

    @Override
    public final void accept(Object o) {
        ProductDetails productDetails = (ProductDetails) o;
        PromoManager promoManager = provider.promoManager;

        if (productDetails != null) {
            promoManager.getClass();
            long currentTimeMillis = System.currentTimeMillis();
            // putLong takes the value first and the key second.
            promoManager.preferences.putLong(currentTimeMillis, "local.promo_check_timestamp");
            provider.withProductDetails(new PromoDetailsConsumer(provider, productDetails));
            return;
        }
        promoManager.getClass();
        Log.w("PlayBilling", "Promo SKU " + PromoManager.promoSku() + " not available");
    }
}
