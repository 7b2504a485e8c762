/*
 * Reads a string value for appId from the measurement database, after asserting that the service
 * is initialized and that the database is present.
 */
package app.analytics;

import java.util.concurrent.Callable;

public final class GetStringCallable implements Callable {
    public final ServiceContext owner;
    public final String appId;

    public GetStringCallable(ServiceContext owner, String appId) {
        this.owner = owner;
        this.appId = appId;
    }

    @Override
    public final Object call() {
        ServiceContext owner = this.owner;
        String appId = this.appId;
        MeasurementService service = owner.measurementService;
        // This must run before the database field is read.
        service.assertInitialized();
        MeasurementDatabase db = service.database;
        MeasurementService.checkNotNull(db);
        return db.getStringValue(appId);
    }
}
