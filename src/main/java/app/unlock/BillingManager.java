package app.unlock;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.soltenia.artflow.R;

/**
 * Billing facade. Delegates to the store provider class named in the application metadata; without
 * one, nothing is bought, restored or redeemed.
 */
public class BillingManager extends UnlockProvider<BillingManager, BillingManager.BillingListener> {

    /**
     * Result of a purchase, restore or redeem request. SettingsActivity dispatches on the
     * ordinals, so the order must stay.
     */
    public enum RedeemResult {
        FAILED,
        NETWORK,
        UNAVAILABLE,
        INVALID_ARG,
        ALREADY_PURCHASED,
        PURCHASES_NOT_FOUND,
        CANCEL,
        ALREADY_REDEEMED,
        NOT_SIGNED_IN
    }

    /** Billing events. Items come in groups: "iab" for purchases, "coupons" for codes. */
    public interface BillingListener {
        /** A promotional offer. */
        class Promo {
            public String sku;
            public CharSequence title;
            public CharSequence message;
            /** Price, shown on the purchase button. */
            public String formatArg;
        }

        default void onConnected() {}

        default void onLoaded() {}

        default void onItemsAdded(@NonNull String groupId, @NonNull String... itemIds) {}

        /** The items of a group are now these (the others are gone). */
        default void onItemsRemoved(@NonNull String groupId, @NonNull String... itemIds) {}

        default void onPromoReady(Promo promo) {}

        /** Result of a purchase, restore or redeem request that added nothing. */
        default void onPromoRequested(RedeemResult result) {}
    }

    /** Listener of a screen that shows the connect steps and request results. */
    public interface Listener extends BillingListener {
        default void setStepDescription(@Nullable String desc) {}

        default void onRedeemFinished(RedeemResult result) {}

        @Override
        default void onPromoRequested(RedeemResult result) {
            onRedeemFinished(result);
        }
    }

    /**
     * Create instance and load provider.
     * @param context Application context.
     * @param listener Listener, or null.
     */
    public BillingManager(@NonNull Context context, @Nullable BillingListener listener) {
        loadProvider("com.soltenia.licensing.iab.PROVIDER", context, listener, BillingListener.class);
    }

    /** For providers: leaves provider null. */
    public BillingManager() {}

    /**
     * Connects to the store. An activity given here that is a Listener shows the step, and the
     * activity ends when connect is done.
     */
    public void connect(@Nullable Activity activity) {
        if (activity instanceof Listener) {
            ((Listener) activity).setStepDescription(activity.getString(R.string.onboarding_step_desc));
        }
        if (provider != null) provider.connect(activity);
        else onConnectDone(activity);
    }

    /** Called by the provider when connect is done: ends the activity that connect was given. */
    protected void onConnectDone(@Nullable Activity activity) {
        if (activity != null) activity.finish();
    }

    public void purchase(@NonNull Activity activity, String sku) {
        if (provider != null) provider.purchase(activity, sku);
    }

    public void restore() {
        if (provider != null) provider.restore();
    }

    public void redeem(String code) {
        if (provider != null) provider.redeem(code);
    }

    public boolean isRedeemSupported() {
        return (provider != null) && provider.isRedeemSupported();
    }

    /** The promo is not offered again. */
    public void disablePromo() {
        if (provider != null) provider.disablePromo();
    }
}
