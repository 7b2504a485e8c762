/*
 * Fetches the app instance id from the connected service and hands it back through a shared
 * AtomicReference, which also serves as the lock and wait signal. Analytics storage consent is
 * checked first. A non-null id is cached in session storage and passed to the consent manager's
 * sink, and every path ends by notifying one waiting thread.
 */
package app.analytics;

import android.os.RemoteException;

import com.google.android.gms.measurement.internal.zzq;

import java.util.concurrent.atomic.AtomicReference;

public final class GetAppInstanceIdRunnable implements Runnable {

    public final AtomicReference result;
    public final zzq appMetadata;
    public final TaskExecutor helper;

    public GetAppInstanceIdRunnable(TaskExecutor helper, AtomicReference result, zzq appMetadata) {
        this.helper = helper;
        this.result = result;
        this.appMetadata = appMetadata;
    }

    @Override
    public final void run() {
        // Holding the reference's monitor is required for the notify in finally, and it keeps a
        // waiting caller from reading before the value is set.
        synchronized (result) {
            try {
                ConsentManager consentManager = helper.component.consentManager;
                MeasurementCore.checkComponent(consentManager);
                if (!consentManager.getSettings().isGranted(ConsentType.ANALYTICS_STORAGE)) {
                    Logger logger = helper.component.logger;
                    MeasurementCore.checkInitialized(logger);
                    logger.info.log("Analytics storage consent denied; will not get app instance id");
                    SessionStorage sessionStorage = helper.component.sessionStorage;
                    MeasurementCore.checkActive(sessionStorage);
                    // With consent denied, the cached id and the sink are both reset to null so no
                    // stale id survives, and the caller receives null too.
                    sessionStorage.appInstanceId.set(null);
                    consentManager = helper.component.consentManager;
                    MeasurementCore.checkComponent(consentManager);
                    consentManager.appInstanceIdSink.accept(null);
                    result.set(null);
                    return;
                }

                TaskExecutor helper = this.helper;
                IAppMeasurementService service = helper.service;
                // When no service is connected, the reference keeps its previous value and
                // finish() is not called, but finally still wakes the waiter.
                if (service == null) {
                    Logger logger = helper.component.logger;
                    MeasurementCore.checkInitialized(logger);
                    logger.warning.log("Failed to get app instance id");
                    return;
                }
                result.set(service.getAppInstanceId(appMetadata));
                String appInstanceId = (String) result.get();
                if (appInstanceId != null) {
                    SessionStorage sessionStorage = helper.component.sessionStorage;
                    MeasurementCore.checkActive(sessionStorage);
                    sessionStorage.appInstanceId.set(appInstanceId);
                    consentManager = helper.component.consentManager;
                    MeasurementCore.checkComponent(consentManager);
                    consentManager.appInstanceIdSink.accept(appInstanceId);
                }
                // This runs whether or not the service returned null. The denied, disconnected and
                // RemoteException paths skip it.
                helper.finish();
            } catch (RemoteException e) {
                Logger logger = helper.component.logger;
                MeasurementCore.checkInitialized(logger);
                logger.warning.log("Failed to get app instance id", e);
            } finally {
                // This runs on every path, including the early returns, so the waiting thread is
                // never left blocked.
                result.notify();
            }
        }
    }
}
