// Stand-in for the print shop SDK's (co.velvitro) country picker answer on the order screen: takes
// the country and asks for a new quote (its shipping methods), keeping an applied coupon.
package co.velvitro.sdk;

import android.content.DialogInterface;

import co.velvitro.sdk.task.PriceQuoteTask;
import co.velvitro.shared.model.CountryCodes;

class CountryPickListener implements DialogInterface.OnClickListener {
    private final OrderActivity activity;
    private final String[] names;

    CountryPickListener(OrderActivity activity, String[] names) {
        this.activity = activity;
        this.names = names;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.countryName = names[which];
        activity.countryCode = CountryCodes.countries.get(names[which]);
        String text = String.format("(%s) %s", activity.countryCode, activity.countryName);
        activity.shipToText.setText(text);
        activity.countryText.setText(text);
        // The methods differ by country, so the first of the new quote is taken.
        activity.checkoutState.shipping = null;
        String coupon = activity.couponCodeInput.isEnabled() ? null : activity.couponCodeInput.getText().toString();
        activity.showProgress();
        new PriceQuoteTask(activity, activity.getIntent().getStringExtra("extra_affiliate"), activity.currencyCode, 0,
                coupon, activity.countryCode, activity).execute();
    }
}
