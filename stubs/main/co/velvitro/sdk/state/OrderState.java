// Stand-in for the print shop SDK's (co.velvitro) checkout state: the quote's currency, shipping
// methods, chosen method and coupon.
package co.velvitro.sdk.state;

import java.util.List;

import co.velvitro.sdk.model.Coupon;
import co.velvitro.shared.model.Shipping;

public class OrderState {
    public String currency;
    public List<Shipping> shippings;
    public Shipping shipping;
    public Coupon coupon;
}
