/*
 * Writes one user attribute into the measurement service for an app, or removes it when
 * property.b() yields null.
 */
package app.analytics;

import com.google.android.gms.measurement.internal.zzlk;
import com.google.android.gms.measurement.internal.zzq;

public final class StoreUserPropertyRunnable implements Runnable {
    public final ServiceContext owner;
    public final zzlk property;
    public final zzq appMetadata;

    public StoreUserPropertyRunnable(ServiceContext owner, zzlk property, zzq appMetadata) {
        this.owner = owner;
        this.property = property;
        this.appMetadata = appMetadata;
    }

    @Override
    public final void run() {
        ServiceContext owner = this.owner;
        // This is asserted before any service call, so neither store nor remove runs on an
        // uninitialized service.
        owner.measurementService.assertInitialized();
        zzlk property = this.property;
        Object value = property.b();
        MeasurementService service = owner.measurementService;
        zzq appMetadata = this.appMetadata;
        if (value == null) {
            // Removal uses only property.k and appMetadata; nothing else from the property is
            // passed on.
            service.removeUserAttribute(property.k, appMetadata);
            return;
        }
        service.storeUserAttribute(property, appMetadata);
    }
}
