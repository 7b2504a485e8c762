// Stand-in for the print shop SDK's (co.velvitro) style picker answer on the order screen: selects
// the cloth category and redraws the order.
package co.velvitro.sdk;

import android.content.DialogInterface;

import java.util.List;

import co.velvitro.shared.model.ClothCategory;

class StyleClickListener implements DialogInterface.OnClickListener {
    private final OrderActivity activity;
    private final List<ClothCategory> categories;

    StyleClickListener(OrderActivity activity, List<ClothCategory> categories) {
        this.activity = activity;
        this.categories = categories;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.clothManager.selectCategory(categories.get(which));
        activity.trackEvent("order", "tap", "style");
        activity.refreshOrderView();
    }
}
