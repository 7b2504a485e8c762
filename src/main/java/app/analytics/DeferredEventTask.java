/*
 * Runnable that replays a screen change on the screen tracker, from the source to the target
 * record, with the stored timestamp and flag.
 */
package app.analytics;

public final class DeferredEventTask
    implements Runnable {
  public final ScreenTracker owner;
  public final EventRecord source;
  public final EventRecord target;
  public final long timestamp;
  public final boolean flag;

  public DeferredEventTask(
      ScreenTracker owner,
      EventRecord source,
      EventRecord target,
      long timestamp,
      boolean flag
  ) {
    this.owner = owner;
    this.source = source;
    this.target = target;
    this.timestamp = timestamp;
    this.flag = flag;
  }

  @Override
  public final void run() {
    EventRecord source = this.source;
    long timestamp = this.timestamp;
    boolean flag = this.flag;
    // No event parameters are passed here, unlike ScreenViewTask, which supplies a built
    // screen_view bundle.
    owner.onScreenChanged(source, target, timestamp, flag, null);
  }
}
