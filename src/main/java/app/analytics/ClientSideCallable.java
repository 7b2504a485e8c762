/*
 * Checks that the measurement service is initialized, resets its service handler, and then always
 * throws IllegalStateException, so call() never returns a value.
 */
package app.analytics;

import com.google.android.gms.measurement.internal.zzau;

import java.util.concurrent.Callable;

public final class ClientSideCallable implements Callable {
    public final ServiceContext owner;

    public ClientSideCallable(ServiceContext owner, zzau event, String appId) {
        this.owner = owner;
    }

    @Override
    public final Object call() {
        ServiceContext owner = this.owner;
        owner.measurementService.assertInitialized();
        ServiceHandler handler = owner.measurementService.serviceHandler;
        MeasurementService.checkNotNull(handler);
        // The reset happens before the throw, so the handler is already reset by the time the
        // caller sees the exception.
        handler.reset();
        throw new IllegalStateException("Unexpected call on client side");
    }
}
