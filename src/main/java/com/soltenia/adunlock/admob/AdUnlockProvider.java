/*
 * Loads a full-screen ad that can unlock content, but only when the remote boolean
 * "adunlock_active" is true. It requests a rewarded ad first, and if that load fails it requests
 * an interstitial ad instead. A loaded rewarded ad is stored in rewardedAd and reported to the
 * listener. isAvailable reports whether either ad is held. show presents the rewarded ad in
 * preference to the interstitial. Each load runs on a background executor when both the background
 * switch and the config flag are true; otherwise it loads directly on the calling thread, which
 * must be the main thread.
 */
package com.soltenia.adunlock.admob;

import rewarded.Rewarded;
import rewarded.RewardedLoadCallback;
import rewarded.RewardedLoadTask;

import interstitial.Interstitial;
import interstitial.InterstitialLoadTask;

import checks.Checks;

import callbacks.InterstitialLoadCallback;
import callbacks.InterstitialShowListener;
import callbacks.RewardedEarnedListener;

import app.unlock.IabUnlock;

import adsinternal.AdFlag;
import adsinternal.AdFlags;
import adsinternal.AdSwitches;
import adsinternal.InterstitialLoader;
import adsinternal.RewardedLoader;

import adsutil.AdExecutors;
import adsutil.AdLog;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import ads.AdLoadError;
import ads.AdRequest;
import ads.FullScreenCallback;

import adsconfig.AdConfig;

import services.ServiceHub;

public class AdUnlockProvider extends IabUnlock {
    public final Context context;
    /**
     * No method here writes this field; show uses it only when rewardedAd is null.
     */
    public Interstitial interstitialAd;
    public Rewarded rewardedAd;
    /**
     * Cleared by destroy, so onAdLoaded checks it for null before reporting a load.
     */
    public Listener listener;

    public AdUnlockProvider(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void destroy() {
        // Only the listener is dropped, so later load results notify no one; any ads already held
        // are kept.
        listener = null;
    }

    @Override
    public void remoteConfigFetched() {
    }

    @Override
    public boolean isAvailable() {
        return rewardedAd != null || interstitialAd != null;
    }

    @Override
    public void loadAd() {
        // Any Throwable from reading the setting or starting the request is swallowed, so a
        // failure simply leaves no ad loaded.
        try {
            ServiceHub hub = ServiceHub.getInstance();
            if (hub.getBoolean("adunlock_active")) {
                requestAd();
            }
        } catch (Throwable ignored) {}
    }

    @Override
    public void resume() {
    }

    @Override
    public void pause() {
    }

    @Override
    public void show() {
        // Showing needs an Activity; with any other context this does nothing.
        if (!(context instanceof Activity)) return;
        // The rewarded ad takes priority; its earned listener is given this provider.
        if (rewardedAd != null) {
            rewardedAd.prepareShow();
            rewardedAd.show((Activity) context, new RewardedEarnedListener(this));
        } else if (interstitialAd != null) {
            interstitialAd.prepareShow();
            interstitialAd.setCallback(new FullScreenCallback() {});
            interstitialAd.show((Activity) context, new InterstitialShowListener(this));
        }
    }

    public final void requestAd() {
        AdRequest request = new AdRequest(new AdRequest.Builder());
        RewardedLoadCallback callback = new RewardedLoadCallback() {

            // The error is not inspected; any rewarded failure repeats the same checks and the
            // same background-or-direct choice for an interstitial.
            @Override
            public void onAdFailedToLoad(@NonNull AdLoadError e) {
                // fall back to an interstitial ad
                AdRequest fallbackRequest = new AdRequest(new AdRequest.Builder());
                InterstitialLoadCallback loadCallback = new InterstitialLoadCallback(AdUnlockProvider.this);
                Checks.checkNotNull("Context cannot be null.", context);
                Checks.checkMainThread("#008 Must be called on the main UI thread.");
                AdFlags.init(context);
                if ((Boolean) AdSwitches.backgroundLoading.get()) {
                    AdFlag flag = AdFlags.loadInBackground;
                    if ((Boolean) AdConfig.instance.flags.get(flag)) {
                        AdExecutors.background.execute(new InterstitialLoadTask(context, fallbackRequest, loadCallback));
                        // The return keeps the direct load below from issuing a second request.
                        return;
                    }
                }
                AdLog.log("Loading on UI thread");
                new InterstitialLoader(context).load(fallbackRequest.requestData, loadCallback);
            }

            @Override
            public void onAdLoaded(@NonNull Object ad) {
                // Replaces any rewarded ad held before.
                rewardedAd = (Rewarded) ad;
                if (listener != null) {
                    listener.onLoaded();
                }
            }
        };
        // These checks run before the choice between background and direct loading, so a null
        // context or a call off the main thread fails on both paths.
        Checks.checkNotNull("Context cannot be null.", context);
        Checks.checkMainThread("#008 Must be called on the main UI thread.");
        AdFlags.init(context);
        if ((Boolean) AdSwitches.backgroundLoading.get()) {
            AdFlag flag = AdFlags.loadInBackground;
            if ((Boolean) AdConfig.instance.flags.get(flag)) {
                AdExecutors.background.execute(new RewardedLoadTask(context, request, callback));
                return;
            }
        }
        new RewardedLoader(context).load(request.requestData, callback);
    }

}
