/*
 * Returns whatever provider.productDetailsBySku.get gives for the SKU fixed at construction. The
 * input argument is ignored, and no lock is taken on the map here.
 */
package app.iab.flow;

import com.soltenia.iab.playbilling.IabUnlockProvider;

import callbacks.ResultFunction;

public final class ProductLookup implements ResultFunction {
    public final IabUnlockProvider provider;
    public final String sku;

    public ProductLookup(IabUnlockProvider iabUnlockProvider, String sku) {
        this.provider = iabUnlockProvider;
        this.sku = sku;
    }

    @Override
    public final Object apply(Object obj) {
        return provider.productDetailsBySku.get(sku);
    }
}
