/*
 * Runnable that turns a screen bundle into screen_view event parameters and reports the change
 * from the previous to the current screen on the tracker, passing that bundle and true.
 */
package app.analytics;

import android.os.Bundle;

public final class ScreenViewTask
    implements Runnable {
  public final ScreenTracker owner;
  public final Bundle screenBundle;
  public final EventRecord previousScreen;
  public final EventRecord currentScreen;
  public final long timestamp;

  public ScreenViewTask(
      ScreenTracker owner,
      Bundle screenBundle,
      EventRecord previousScreen,
      EventRecord currentScreen,
      long timestamp
  ) {
    this.owner = owner;
    this.screenBundle = screenBundle;
    this.previousScreen = previousScreen;
    this.currentScreen = currentScreen;
    this.timestamp = timestamp;
  }

  @Override
  public final void run() {
    Bundle screenBundle = this.screenBundle;
    // The caller's bundle is changed in place: both keys are removed from it before parameters are
    // built, so they never reach buildEventParams.
    screenBundle.remove("screen_name");
    screenBundle.remove("screen_class");
    ScreenTracker owner = this.owner;
    EventUtils eventUtils = owner.component.eventUtils;
    AppMeasurementComponent.checkComponent(eventUtils);
    Bundle bundle = eventUtils.buildEventParams("screen_view", screenBundle, null, false);
    owner.onScreenChanged(previousScreen, currentScreen, timestamp, true, bundle);
  }
}
