// Stand-in for the print shop SDK's (co.velvitro) price quote request: asks the stand-in shop for
// the currency, the shipping methods to the country and the coupon, and answers on the main thread.
package co.velvitro.sdk.task;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import co.velvitro.sdk.model.Coupon;

public class PriceQuoteTask {
    private final String currency;
    private final String couponCode;
    private final String countryCode;
    private final OrderLoadListener listener;

    /** appName and the int (0 from the callers) go to the shop's statistics, which are not kept. */
    public PriceQuoteTask(Context context, String appName, String currency, int unused, String couponCode,
                          String countryCode, OrderLoadListener listener) {
        this.currency = currency;
        this.couponCode = couponCode;
        this.countryCode = countryCode;
        this.listener = listener;
    }

    public void execute() {
        new Handler(Looper.getMainLooper()).post(this::run);
    }

    private void run() {
        String quoteCurrency = Shop.currency(currency);
        Coupon coupon = null;
        if (couponCode != null && !couponCode.trim().isEmpty()) {
            coupon = Shop.coupon(couponCode, quoteCurrency);
            if (coupon == null) {
                listener.showError("Invalid coupon code");
                return;
            }
        }
        listener.onOrderLoaded(new OrderData(quoteCurrency, Shop.shippings(countryCode, quoteCurrency),
                coupon, Shop.sizeChartUrl(countryCode)));
    }
}
