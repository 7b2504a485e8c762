/*
 * Rewarded ad that delegates to a remote IAdManager built once in the constructor. Each call first
 * checks that the manager exists, so with a null manager the methods do nothing. A RemoteException
 * is logged, and a failed load is also reported to the load callback. The construction time is
 * stamped on each request passed to loadAd.
 */
package app.ads.client;

import android.content.Context;
import android.os.RemoteException;

import androidx.annotation.Nullable;

import com.google.ads.mediation.d_2;
import com.google.android.gms.ads.internal.client.zzr;

import app.ads.AdHelper;
import app.ads.AdLoadListener;
import app.ads.AdManagerBuilder;
import app.ads.AdRequestData;
import app.ads.AdsSdk;
import app.ads.ClientFactory;
import app.ads.IAdManager;
import app.ads.RewardedCallbackWrapper;
import app.ads.common.AdError;
import app.ads.common.LoadCallback;
import app.ads.rewarded.RewardedAdBase;
import app.dynamic.ObjectWrapper2;
import app.util.Logger;

public final class RewardedAdImpl extends RewardedAdBase {
    public final IAdManager proxy;
    public final Context context;

    public final AdHelper adHelper;
    /**
     * Captured once at construction, so every loadAd call on this instance reports the same time
     * rather than the moment of the load.
     */
    public final long loadTimeMillis = System.currentTimeMillis();

    public RewardedAdImpl(Context context, String adUnitId) {
        this.context = context;
        this.adHelper = AdHelper.INSTANCE;

        zzr adSizeParcel = new zzr();
        MediationAdapterCreator adapter = new MediationAdapterCreator();

        ClientFactory factory = AdsSdk.INSTANCE.clientFactory;
        AdManagerBuilder builder = new AdManagerBuilder(factory, context, adSizeParcel, adUnitId, adapter);
        this.proxy = (IAdManager) builder.create(context, false);
    }

    @Override
    public void setCallback(@Nullable d_2 callback) {
        try {
            if (proxy != null) {
                RewardedCallbackWrapper wrapper = new RewardedCallbackWrapper(callback);
                proxy.setVideoListener(wrapper);
            }
        } catch (RemoteException e) {
            Logger.logException(e);
        }
    }

    @Override
    public void setImmersiveMode(boolean immersiveModeEnabled) {
        try {
            if (proxy != null) {
                proxy.setManualMode(immersiveModeEnabled);
            }
        } catch (RemoteException e) {
            Logger.logException(e);
        }
    }

    @Override
    public void show() {
        Logger.logDebug("The activity for show is null, will proceed with show using the context provided when loading the ad.");
        try {
            if (proxy != null) {
                // The manager receives a wrapper around null rather than any activity.
                proxy.setAdWrapper(new ObjectWrapper2<>(null));
            }
        } catch (RemoteException e) {
            Logger.logException(e);
        }
    }

    public void loadAd(AdRequestData request, LoadCallback adLoadCallback) {
        try {
            if (proxy != null) {
                request.loadTimeMillis = loadTimeMillis;
                // The request data is changed in place before AdHelper builds the request from it
                // and the context.
                proxy.loadAd(AdHelper.buildAdRequest(context, request), new AdLoadListener(adLoadCallback, this));
            }
        } catch (RemoteException e) {
            Logger.logException(e);
            // Failures surface as error code 0 with the message Internal Error; a null manager, by
            // contrast, leaves the callback uncalled.
            adLoadCallback.onAdFailedToLoad(new AdError(0, "Internal Error.", "com.google.android.gms.ads", null, null));
        }
    }
}
