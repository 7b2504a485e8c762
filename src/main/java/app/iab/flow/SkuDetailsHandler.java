/*
 * Receives a product details query response, copies usable results into
 * provider.productDetailsBySku, and then completes the callback future in every case.
 */
package app.iab.flow;

import com.android.billingclient.api.ProductDetails;
import com.soltenia.iab.playbilling.IabUnlockProvider;

import java.util.Iterator;
import java.util.List;

import billing.ProductListResult;
import futures.ResultFuture;

public final class SkuDetailsHandler {

    public final IabUnlockProvider provider;
    public final ResultFuture callback;

    public SkuDetailsHandler(IabUnlockProvider iabUnlockProvider, ResultFuture callback) {
        this.provider = iabUnlockProvider;
        this.callback = callback;
    }

    public final void onSkuDetailsResponse(com.android.billingclient.api.b_2 billingResult, ProductListResult list) {
        // A response code other than 0 only logs the message in c and leaves the map unchanged.
        if (billingResult.a != 0) {
            IabUnlockProvider.LOG.info("Sku details query failed " + billingResult.c);
        } else {
            // Writes happen under a lock on the map itself. Details whose a() is null are skipped,
            // and the rest are stored keyed by c.
            synchronized (provider.productDetailsBySku) {
                Iterator it = ((List) list.products).iterator();
                while (it.hasNext()) {
                    ProductDetails productDetails = (ProductDetails) it.next();
                    if (productDetails.a() != null) {
                        IabUnlockProvider.LOG.info("  " + productDetails.c + " " + productDetails.a().a);
                        provider.productDetailsBySku.put(productDetails.c, productDetails);
                    }
                }
            }
        }
        // Completed with null even after a failure, so waiters always resume and must look the SKU
        // up themselves, possibly finding nothing.
        callback.complete(null);
    }
}
