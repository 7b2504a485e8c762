// Stand-in for the print shop SDK's (co.velvitro) order request: the stand-in shop checks the
// design, shipping method and coupon, books the order and asks for its payment on the main thread.
package co.velvitro.sdk.task;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import co.velvitro.sdk.model.Coupon;
import co.velvitro.shared.model.Shipping;

public class PlaceOrderTask {
    private final String designToken;
    private final String address;
    private final String countryCode;
    private final float price;
    private final int shippingId;
    private final String currency;
    private final String couponCode;
    private final OrderCallback listener;

    public PlaceOrderTask(Context context, String appName, String designToken, String email, String phone,
                          String name, String address1, String address2, String city, String state,
                          String countryName, String countryCode, String zipCode, float price, int sizeId,
                          int shippingId, String currency, String couponCode, OrderCallback listener) {
        this.designToken = designToken;
        StringBuilder text = new StringBuilder(name).append('\n').append(address1).append('\n');
        if (!address2.isEmpty()) {
            text.append(address2).append('\n');
        }
        text.append(city).append(' ').append(zipCode).append('\n').append(countryName);
        this.address = text.toString();
        this.countryCode = countryCode;
        this.price = price;
        this.shippingId = shippingId;
        this.currency = currency;
        this.couponCode = couponCode;
        this.listener = listener;
    }

    public void execute() {
        new Handler(Looper.getMainLooper()).post(this::run);
    }

    private void run() {
        if (!Shop.hasDesign(designToken)) {
            listener.onPaymentFailed("The design was not received");
            return;
        }
        Shipping shipping = null;
        for (Shipping s : Shop.shippings(countryCode, currency)) {
            if (s.getId() == shippingId) {
                shipping = s;
            }
        }
        if (shipping == null) {
            listener.showError("This shipping method does not deliver there");
            return;
        }
        Coupon coupon = null;
        if (couponCode != null && !couponCode.trim().isEmpty()) {
            coupon = Shop.coupon(couponCode, currency);
            if (coupon == null) {
                listener.showError("Invalid coupon code");
                return;
            }
        }
        float amount = price + shipping.getCost();
        if (coupon != null) {
            amount = price * (1 - coupon.getDiscountRate() / 100) - coupon.getDiscountAmount();
            if (coupon.getShippingId() != shippingId) {
                amount += shipping.getCost();
            }
            amount = Math.max(0, amount);
        }
        listener.onPaymentRequested(new PaymentRequest(Shop.placeOrder(address, amount), amount));
    }
}
