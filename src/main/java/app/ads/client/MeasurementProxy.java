/*
 * Binder stub holding a MeasurementApi, registered under the measurement-proxy descriptor given to
 * AbstractMeasurementStub.
 */
package app.ads.client;

import app.measurement.MeasurementApi;

public final class MeasurementProxy extends AbstractMeasurementStub {
    public final MeasurementApi measurementApi;

    public MeasurementProxy(MeasurementApi measurementApi) {
        super("com.google.android.gms.ads.measurement.IAppMeasurementProxy");
        this.measurementApi = measurementApi;
    }
}
