/*
 * Runs one of three deferred actions chosen by kind, casting primary and secondary to the types
 * that action expects. Kind 0 starts an animator set once its view is attached. Kind 1 prepares a
 * service context's service and then hands it the launch metadata. Any other kind sends that
 * metadata through a task executor, and only logs when no service is bound or the remote call
 * fails.
 */
package app.animation;

import android.animation.AnimatorSet;
import android.os.RemoteException;

import app.ui.ViewProvider;

import com.google.android.gms.measurement.internal.zzq;

import app.analytics.IAppMeasurementService;
import app.analytics.Logger;
import app.analytics.MeasurementCore;
import app.analytics.ServiceContext;
import app.analytics.TaskExecutor;

public final class ActionRunnable implements Runnable {
    public final int kind;
    public final Object secondary;
    public final Object primary;

    /**
     * Fixes kind to 0, so run treats primary as the AnimatorSet and secondary as the ViewProvider.
     */
    public ActionRunnable(ViewProvider secondary, AnimatorSet primary) {
        this.kind = 0;
        this.secondary = secondary;
        this.primary = primary;
    }

    public ActionRunnable(Object primary, zzq secondary, int kind) {
        this.kind = kind;
        this.primary = primary;
        this.secondary = secondary;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                // A null parent means the view is not attached, so the animation is dropped
                // instead of started.
                if (((ViewProvider) this.secondary).getView().getParent() != null) {
                    ((AnimatorSet) this.primary).start();
                    break;
                }
                break;
            case 1:
                ServiceContext serviceContext = (ServiceContext) this.primary;
                // prepare always runs before handleLaunch on each run of this action.
                serviceContext.service.prepare();
                serviceContext.service.handleLaunch((zzq) this.secondary);
                break;
            default:
                TaskExecutor executor = (TaskExecutor) this.primary;
                zzq metadata = (zzq) this.secondary;
                IAppMeasurementService service = executor.service;
                MeasurementCore core = executor.core;
                if (service == null) {
                    Logger logger = core.logger;
                    MeasurementCore.checkReady(logger);
                    logger.error.log("Discarding data. Failed to send app launch");
                    return;
                }
                // The steps run in order: register, flush the store, send, then afterSend. A
                // RemoteException at any step skips the rest and is only logged.
                try {
                    service.registerDevice(metadata);
                    core.getStore().flush();
                    executor.send(service, null, metadata);
                    executor.afterSend();
                    return;
                } catch (RemoteException e) {
                    Logger logger = core.logger;
                    MeasurementCore.checkReady(logger);
                    logger.error.logWithValue("Failed to send app launch to the service", e);
                    return;
                }
        }
    }
}
