// Stand-in for the print shop SDK's (co.velvitro) shipping picker answer on the order screen: takes
// the method and redraws the order.
package co.velvitro.sdk;

import android.content.DialogInterface;

import java.util.List;

import co.velvitro.shared.model.Shipping;

class ShippingClickListener implements DialogInterface.OnClickListener {
    private final OrderActivity activity;
    private final List<Shipping> shippings;

    ShippingClickListener(OrderActivity activity, List<Shipping> shippings) {
        this.activity = activity;
        this.shippings = shippings;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.checkoutState.shipping = shippings.get(which);
        activity.trackEvent("order", "tap", "shipping");
        activity.refreshOrderView();
    }
}
