// Stand-in for the print shop SDK's (co.velvitro) price quote: currency, shipping methods, the
// coupon applied (or null) and the size chart's address.
package co.velvitro.sdk.task;

import java.util.List;

import co.velvitro.sdk.model.Coupon;
import co.velvitro.shared.model.Shipping;

public class OrderData {
    public final String currency;
    public final List<Shipping> shippings;
    public final Coupon coupon;
    public final String sizeChartUrl;

    public OrderData(String currency, List<Shipping> shippings, Coupon coupon, String sizeChartUrl) {
        this.currency = currency;
        this.shippings = shippings;
        this.coupon = coupon;
        this.sizeChartUrl = sizeChartUrl;
    }
}
