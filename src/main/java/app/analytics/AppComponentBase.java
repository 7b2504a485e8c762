/*
 * Gives measurement components a worker-thread check that first requires the shared service
 * component to be initialized, then delegates the thread check to it.
 */
package app.analytics;

public class AppComponentBase
    extends MeasurementBase {
  @Override
  public final void checkOnWorkerThread() {
    ServiceComponent serviceComponent = component.serviceComponent;
    AppMeasurementComponent.checkInitialized(serviceComponent);
    serviceComponent.checkOnWorkerThread();
  }

  public AppComponentBase(AppMeasurementComponent component) {
    super(component);
  }
}
