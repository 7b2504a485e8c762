/*
 * Runnable that records an exposure at the stored timestamp through the screen tracker's component
 * and then clears the tracker's pending screen, in that order.
 */
package app.analytics;

public final class ClearSessionTask
    implements Runnable {
  public final ScreenTracker owner;
  public final long timestamp;

  public ClearSessionTask(ScreenTracker owner, long timestamp) {
    this.owner = owner;
    this.timestamp = timestamp;
  }

  @Override
  public final void run() {
    ScreenTracker owner = this.owner;
    owner.component.getExposureTracker().recordExposure(timestamp);
    owner.pendingScreen = null;
  }
}
