/*
 * Sends one user attribute, or a request to clear it, to the connected service through the task
 * executor. When no service is connected, it discards the data with a warning.
 */
package app.analytics;

import com.google.android.gms.measurement.internal.zzlk;
import com.google.android.gms.measurement.internal.zzq;

public final class SetUserPropertyRunnable implements Runnable {

    public final zzq appMetadata;
    public final zzlk property;
    public final boolean clearValue;
    public final TaskExecutor helper;

    public SetUserPropertyRunnable(TaskExecutor helper, zzq appMetadata, boolean clearValue, zzlk property) {
        this.helper = helper;
        this.appMetadata = appMetadata;
        this.clearValue = clearValue;
        this.property = property;
    }

    @Override
    public final void run() {
        TaskExecutor helper = this.helper;
        IAppMeasurementService service = helper.service;
        // A disconnected call returns before finish(), so the attribute is dropped here and
        // nothing is finished.
        if (service == null) {
            Logger logger = helper.component.logger;
            MeasurementCore.checkInitialized(logger);
            logger.warning.log("Discarding data. Failed to set user property");
            return;
        }
        zzlk userAttribute = property;
        boolean clear = clearValue;
        zzq appMetadata = this.appMetadata;
        // With clearValue true, null is passed in place of the attribute, so the property field is
        // ignored.
        helper.sendUserAttribute(service, clear ? null : userAttribute, appMetadata);
        helper.finish();
    }
}
