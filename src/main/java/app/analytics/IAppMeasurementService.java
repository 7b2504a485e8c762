/*
 * Declares the calls the client sends to the measurement service, and extending IInterface lets it
 * act as an Android binder interface. Only resetAnalyticsData, getUserProperties and
 * getAppInstanceId declare RemoteException, and these are exactly the calls for which the
 * runnables here catch it.
 */
package app.analytics;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

import androidx.annotation.Nullable;

import com.google.android.gms.measurement.internal.zzac;
import com.google.android.gms.measurement.internal.zzau;
import com.google.android.gms.measurement.internal.zzlk;
import com.google.android.gms.measurement.internal.zzq;

import java.util.List;

public interface IAppMeasurementService extends IInterface {

    void resetAnalyticsData(zzq appMetadata) throws RemoteException;

    void registerApp(zzq appMetadata);

    void unregisterApp(zzq appMetadata);

    void setDefaultEventParameters(Bundle bundle, zzq appMetadata);

    void logEventToService(zzau event, zzq appMetadata);

    void setUserProperty(zzlk property, zzq appMetadata);

    /**
     * Returns a raw List. GetUserPropertiesRunnable treats its items as zzlk and accepts a null
     * result.
     */
    List getUserProperties(@Nullable String origin, @Nullable String name, boolean includeInternal, zzq appMetadata) throws RemoteException;

    List getFilteredUserProperties(String origin, @Nullable String name, @Nullable String packageName, boolean includeInternal);

    void logEventWithTimestamp(@Nullable String name, long timestamp, @Nullable String origin, String packageName);

    @Nullable
    byte[] logEventAndBundle(zzau event, String packageName);

    void storeConditionalUserProperty(zzac property, zzq appMetadata);

    List getConditionalUserProperties(String packageName, @Nullable String origin, @Nullable String name);

    List getConditionalUserPropertiesForApp(@Nullable String origin, @Nullable String name, zzq appMetadata);

    /**
     * May return null. GetAppInstanceIdRunnable caches and forwards the id only when it is
     * non-null.
     */
    @Nullable
    String getAppInstanceId(zzq appMetadata) throws RemoteException;

    void registerDevice(zzq appMetadata);
}
