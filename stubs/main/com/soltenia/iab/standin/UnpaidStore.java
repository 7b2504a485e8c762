// Stand-in for the Play billing store (the provider behind app.unlock.BillingManager, named in
// the manifest), which can't be had here. Nothing can be paid through it, so it answers unpaid:
// connect reports onConnected and onLoaded with no items, a purchase is not made, restore finds no purchases,
// and redeem asks the coupon server stand-in, which refuses every code.
package com.soltenia.iab.standin;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.unlock.BillingManager;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class UnpaidStore extends BillingManager {
    /** Live instances: connect is told to each, as a store broadcast would. */
    private static final Set<UnpaidStore> LIVE = new CopyOnWriteArraySet<>();
    /** Purchases the store holds for this user: none, as no purchase completes. */
    private static final Set<String> OWNED = Collections.synchronizedSet(new LinkedHashSet<>());

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public UnpaidStore(@NonNull Context context, @Nullable BillingListener listener) {
        this.context = context;
        this.callback = listener;
        LIVE.add(this);
    }

    @Override
    public void connect(@Nullable Activity activity) {
        mainHandler.post(() -> {
            String[] owned = OWNED.toArray(new String[0]);
            for (UnpaidStore store : LIVE) {
                BillingListener listener = store.callback;
                if (listener == null) continue;
                if (owned.length > 0) listener.onItemsAdded("iab", owned);
                listener.onConnected();
                listener.onLoaded();
            }
            onConnectDone(activity);
        });
    }

    /** There is no payment service behind this store, so the purchase is not made. */
    @Override
    public void purchase(@NonNull Activity activity, String sku) {
        report(RedeemResult.UNAVAILABLE);
    }

    @Override
    public void restore() {
        String[] owned = OWNED.toArray(new String[0]);
        mainHandler.post(() -> {
            BillingListener listener = callback;
            if (listener == null) return;
            if (owned.length == 0) listener.onPromoRequested(RedeemResult.PURCHASES_NOT_FOUND);
            else listener.onItemsAdded("iab", owned);
        });
    }

    @Override
    public void redeem(String code) {
        new Thread(() -> {
            String refusal = CouponServer.redeem(code);
            switch (refusal) {
                case "CONSUMED":
                case "VOIDED":
                    report(RedeemResult.ALREADY_REDEEMED);
                    break;
                case "INAPPLICABLE":
                case "INVALID":
                    report(RedeemResult.INVALID_ARG);
                    break;
                default:
                    report(RedeemResult.FAILED);
                    break;
            }
        }, "UnpaidStore.redeem").start();
    }

    @Override
    public boolean isRedeemSupported() {
        return true;
    }

    /** Recorded where the promo check reads it. */
    @Override
    public void disablePromo() {
        context.getSharedPreferences("local_settings.prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("local.promo_disabled", true).apply();
    }

    @Override
    public void destroy() {
        LIVE.remove(this);
        callback = null;
    }

    private void report(RedeemResult result) {
        mainHandler.post(() -> {
            BillingListener listener = callback;
            if (listener != null) listener.onPromoRequested(result);
        });
    }
}
