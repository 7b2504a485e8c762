/*
 * Receiver that builds a PromoInfo from the stored ProductDetails and passes it to a billing
 * listener's showPromo. The price comes from the details' a() offer. It is inserted into the
 * remote promo_title and promo_message patterns from ServiceHub, and the formatted text is then
 * parsed as HTML.
 */
package app.iab.flow;

import android.text.Html;

import com.android.billingclient.api.ProductDetails;
import com.appspot.bytestormcoupons.entitlements.model.EntitlementRequestCollection;
import com.soltenia.iab.playbilling.IabUnlockProvider;

import app.unlock.BillingManager;
import callbacks.Receiver;
import services.ServiceHub;

public final class PromoDetailsConsumer implements Receiver {
    public final IabUnlockProvider provider;
    public final ProductDetails productDetails;

    public PromoDetailsConsumer(IabUnlockProvider iabUnlockProvider, ProductDetails productDetails) {
        this.provider = iabUnlockProvider;
        this.productDetails = productDetails;
    }

    @Override // callbacks.Receiver
    public final void accept(Object obj) {
        BillingManager.BillingListener cb = (BillingManager.BillingListener) obj;
        EntitlementRequestCollection requests = IabUnlockProvider.entitlementRequests;
        ProductDetails productDetails = this.productDetails;
        BillingManager.BillingListener.PromoInfo data = new BillingManager.BillingListener.PromoInfo();
        data.productId = productDetails.c;
        ProductDetails.a_2 offer = productDetails.a();
        // getClass() serves as a null check: a null offer throws NullPointerException before the
        // listener is called.
        offer.getClass();
        data.price = offer.a;
        // Remote strings are format patterns that take the price
        data.title = Html.fromHtml(String.format(ServiceHub.getInstance().getString("promo_title"), data.price), 63);
        data.message = Html.fromHtml(String.format(ServiceHub.getInstance().getString("promo_message"), data.price), 63);
        cb.showPromo(data);
    }
}
