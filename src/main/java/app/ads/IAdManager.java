/*
 * Declares an ad manager reached as an IInterface. Query methods return its current state. loadAd
 * starts a load for a zzm request and reports through an AdLoadCallback. pause, resume and destroy
 * drive its lifecycle, and the setters install listeners and flags.
 */
package app.ads;

import android.os.IInterface;

import androidx.annotation.Nullable;

import app.ads.client.AppEventListener;
import app.dynamic.ObjectWrapper;
import app.dynamic.ObjectWrapper2;

import com.google.android.gms.ads.internal.client.zzfx;
import com.google.android.gms.ads.internal.client.zzm;
import com.google.android.gms.ads.internal.client.zzr;

public interface IAdManager extends IInterface {
    zzr getAdSize();

    AppInfo getAppInfo();

    String getMediationAdapterClassName();

    ObjectWrapper getWrappedAdContainer();

    VideoController getVideoController();

    boolean isLoadingAd(zzm adRequest);

    void destroy();

    void loadAd(zzm adRequest, AdLoadCallback request);

    void pause();

    void resume();

    void setAdListener(@Nullable AdListener baseAdManager);

    void setAdSizes(zzr adSize);

    void setAdWrapper(ObjectWrapper2 adWrapper);

    void setAppEventListener(@Nullable AppEventListener eventListener);

    void setCorrelationListener(@Nullable CorrelationListener request);

    void setImmersiveMode(boolean immersive);

    void setManualImpressionsEnabled(boolean enabled);

    void setOnAdEventListener(OnAdEventListener listener);

    void setOnPaidEventListener(@Nullable zzfx paidEventListener);

    void setVideoListener(VideoListener listener);
}
