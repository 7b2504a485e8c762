/*
 * Fetches user properties for a package and origin from the connected service and always reports
 * them to a callback as a Bundle. The bundle starts empty and is replaced by the filled one only
 * after the remote call and conversion succeed, so a disconnected service or a RemoteException
 * yields an empty bundle. The finally block is the single point where the bundle is delivered,
 * through the event logger.
 */
package app.analytics;

import android.os.Bundle;
import android.os.RemoteException;

import com.google.android.gms.internal.measurement.f0_2;
import com.google.android.gms.measurement.internal.zzlk;
import com.google.android.gms.measurement.internal.zzq;

import java.util.List;

public final class GetUserPropertiesRunnable implements Runnable {

    public final zzq appMetadata;
    public final String packageName;
    public final String origin;
    public final boolean includeInternal;
    public final f0_2 callback;
    public final TaskExecutor helper;

    public GetUserPropertiesRunnable(TaskExecutor helper, String packageName, String origin, zzq appMetadata, boolean includeInternal, f0_2 callback) {
        this.helper = helper;
        this.packageName = packageName;
        this.origin = origin;
        this.appMetadata = appMetadata;
        this.includeInternal = includeInternal;
        this.callback = callback;
    }

    @Override
    public final void run() {
        zzq appMetadata = this.appMetadata;
        String packageName = this.packageName;
        f0_2 callback = this.callback;
        TaskExecutor helper = this.helper;
        MeasurementCore component = helper.component;
        Bundle bundle = new Bundle();

        try {
            IAppMeasurementService service = helper.service;
            if (service == null) {
                Logger logger = component.logger;
                MeasurementCore.checkInitialized(logger);
                logger.warning.log("Failed to get user properties; not connected to service", packageName, this.origin);
                // This return still runs the finally block, so the callback gets the empty bundle.
                return;
            }

            List<zzlk> userProperties = service.getUserProperties(packageName, this.origin, this.includeInternal, appMetadata);
            Bundle result = new Bundle();
            // A null list from the service produces an empty bundle, not an error.
            if (userProperties != null) {
                for (zzlk userAttribute : userProperties) {
                    String stringValue = userAttribute.n;
                    String name = userAttribute.k;
                    // Each attribute is stored as one type, checked in the order string, long,
                    // double. An attribute holding both "gold" and 5 is stored only as the string
                    // "gold", and one holding none of the three is left out.
                    if (stringValue != null) {
                        // A repeated name overwrites the earlier entry, since a Bundle keeps one
                        // value per key.
                        result.putString(name, stringValue);
                    } else {
                        Long longValue = userAttribute.m;
                        if (longValue != null) {
                            result.putLong(name, longValue.longValue());
                        } else {
                            Double doubleValue = userAttribute.p;
                            if (doubleValue != null) {
                                result.putDouble(name, doubleValue.doubleValue());
                            }
                        }
                    }
                }
            }
            // the filled bundle is delivered even if finishing fails
            bundle = result;
            helper.finish();
        } catch (RemoteException e) {
            Logger logger = component.logger;
            MeasurementCore.checkInitialized(logger);
            logger.warning.log("Failed to get user properties; remote exception", packageName, e);
        } finally {
            EventLogger eventLogger = component.eventLogger;
            MeasurementCore.checkComponent(eventLogger);
            eventLogger.sendResult(callback, bundle);
        }
    }
}
