/*
 * Receives an event bundle with its app id and either queues a LogEventTask for it on the owning
 * service's scheduler or, when the app id is missing, drops the event.
 */
package app.analytics;

import android.os.Bundle;
import android.text.TextUtils;

import tasks.LogEventTask;

public final class AppIdEventCallback
    implements EventBundleHandler {
  public final MeasurementService owner;

  public AppIdEventCallback(MeasurementService owner) {
    this.owner = owner;
  }

  @Override
  public final void handleEvent(Bundle bundle, String appId) {
    boolean empty = TextUtils.isEmpty(appId);
    MeasurementService owner = this.owner;
    // TextUtils.isEmpty covers both null and the empty string; the event is then dropped, and the
    // error is logged only when the owner already has a component.
    if (empty) {
      AppMeasurementComponent component = owner.component;
      if (component != null) {
        Logger logger = component.logger;
        AppMeasurementComponent.checkInitialized(logger);
        logger.error.logWithValue("AppId not known when logging event", "_err");
      }
      return;
    }
    owner.getScheduler().post(new LogEventTask(this, appId, bundle));
  }
}
