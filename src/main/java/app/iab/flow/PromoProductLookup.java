/*
 * Reads provider.productDetailsBySku under the promo SKU computed at call time by
 * PromoManager.promoSku(), so the current placeholder values apply; the input is ignored.
 */
package app.iab.flow;

import com.soltenia.iab.playbilling.IabUnlockProvider;

import callbacks.ResultFunction;

public final class PromoProductLookup implements ResultFunction {
    public final IabUnlockProvider provider;

    public PromoProductLookup(IabUnlockProvider iabUnlockProvider) {
        this.provider = iabUnlockProvider;
    }

    @Override
    public final Object apply(Object obj) {
        provider.promoManager.getClass();
        return provider.productDetailsBySku.get(PromoManager.promoSku());
    }
}
