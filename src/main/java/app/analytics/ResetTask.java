/*
 * Runnable that clears the screen tracker's activity screen by setting it to null.
 */
package app.analytics;

public final class ResetTask implements Runnable {
  public final ScreenTracker owner;

  public ResetTask(ScreenTracker owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    owner.activityScreen = null;
  }
}
