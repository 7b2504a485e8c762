/*
 * Callable that makes the measurement service ready, checks its event store and returns the
 * store's user-property query for the app id, event name and origin; EventCountCallable performs
 * identical steps.
 */
package app.analytics;

import java.util.concurrent.Callable;

public final class EventCountTaskCallable
    implements Callable {
  public final ServiceContext owner;
  public final String appId;
  public final String eventName;
  public final String origin;

  public EventCountTaskCallable(
      ServiceContext owner,
      String appId,
      String eventName,
      String origin
  ) {
    this.owner = owner;
    this.appId = appId;
    this.eventName = eventName;
    this.origin = origin;
  }

  @Override
  public final Object call() {
    ServiceContext owner = this.owner;
    owner.service.ensureReady();
    EventStore store = owner.service.store;
    // The store is read from the service only after ensureReady, then checked before the query.
    MeasurementService.checkReady(store);
    String origin = this.origin;
    return store.queryUserProperties(appId, eventName, origin);
  }
}
