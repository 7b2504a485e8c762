/*
 * Runnable that records engagement for an event at a timestamp, passing false, clears the pending
 * screen, and then queues a ServiceClientTask built with 1 and null to run once the service client
 * is connected.
 */
package app.analytics;

public final class FlushTask
    implements Runnable {
  public final ScreenTracker owner;
  public final EventRecord event;
  public final long timestamp;

  public FlushTask(
      ScreenTracker owner,
      EventRecord event,
      long timestamp
  ) {
    this.owner = owner;
    this.event = event;
    this.timestamp = timestamp;
  }

  @Override
  public final void run() {
    EventRecord event = this.event;
    long timestamp = this.timestamp;
    ScreenTracker owner = this.owner;
    owner.recordEngagement(event, false, timestamp);
    owner.pendingScreen = null;
    ServiceClient client = owner.component.getServiceClient();
    // Both checks must pass before the task is queued on the client.
    client.checkOnWorkerThread();
    client.checkInitialized();
    client.runWhenConnected(new ServiceClientTask(1, client, null));
  }
}
