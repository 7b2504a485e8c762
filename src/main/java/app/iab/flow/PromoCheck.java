/*
 * Chains the promo product load: details for the current promo SKU are loaded, PromoProductLookup
 * reads them from the provider's map, and PromoProductHandler acts on the result.
 */
package app.iab.flow;

import com.soltenia.iab.playbilling.IabUnlockProvider;

import callbacks.ResultFunction;

public final class PromoCheck implements ResultFunction {
    public final IabUnlockProvider provider;

    public PromoCheck(IabUnlockProvider iabUnlockProvider) {
        this.provider = iabUnlockProvider;
    }

    @Override
    public final Object apply(Object obj) {
        // getClass() only forces a NullPointerException when promoManager is null, because
        // promoSku itself is static.
        provider.promoManager.getClass();
        return provider.loadProductDetails(PromoManager.promoSku()).thenApply((Object) null, new PromoProductLookup(provider)).thenAccept((Object) null, new PromoProductHandler(provider));
    }
}
