/*
 * Asks the connected service to reset analytics data for the app in appMetadata. It logs a warning
 * instead when no service is connected or when the remote call fails.
 */
package app.analytics;

import android.os.RemoteException;

import com.google.android.gms.measurement.internal.zzq;

public final class ResetDataRunnable implements Runnable {

    public final zzq appMetadata;
    public final TaskExecutor helper;

    public ResetDataRunnable(TaskExecutor helper, zzq appMetadata) {
        this.helper = helper;
        this.appMetadata = appMetadata;
    }

    @Override
    public final void run() {
        zzq appMetadata = this.appMetadata;
        IAppMeasurementService service = helper.service;
        MeasurementCore component = helper.component;
        // When disconnected, it returns before finish(), so only the connected path finishes.
        if (service == null) {
            Logger logger = component.logger;
            MeasurementCore.checkInitialized(logger);
            logger.warning.log("Failed to reset data on the service: not connected to service");
            return;
        }
        try {
            service.resetAnalyticsData(appMetadata);
        } catch (RemoteException e) {
            Logger logger = component.logger;
            MeasurementCore.checkInitialized(logger);
            logger.warning.log("Failed to reset data on the service: remote exception", e);
        }
        // This is reached after a RemoteException too, since the catch only logs.
        helper.finish();
    }
}
