/*
 * Callable that returns the app instance id for a record's app, but only when analytics storage
 * consent allows it; otherwise it logs a verbose note and returns null.
 */
package app.analytics;

import com.google.android.gms.measurement.internal.zzq;

import common.Preconditions;

import java.util.concurrent.Callable;

public final class AppInstanceIdCallable
    implements Callable {
  public final MeasurementService owner;
  public final zzq record;

  public AppInstanceIdCallable(MeasurementService owner, zzq record) {
    this.owner = owner;
    this.record = record;
  }

  @Override
  public final Object call() {
    zzq record = this.record;
    String appId = record.j;
    Preconditions.checkNotEmpty(appId);
    MeasurementService owner = this.owner;
    ConsentSettings consent = owner.getConsentSettings(appId);
    ConsentType type = ConsentType.ANALYTICS_STORAGE;
    String instanceId;
    // Both the consent stored for the app and the consent parsed from the record must grant
    // analytics storage; a denial from either one yields null.
    if (consent.isGranted(type) && ConsentSettings.parse(100, record.E).isGranted(type)) {
      // The app record is updated only on this path, so a call without consent leaves it
      // untouched.
      instanceId = owner.updateAppRecord(record).getAppInstanceId();
    } else {
      owner.getLogger().verbose.log("Analytics storage consent denied. Returning null app instance id");
      instanceId = null;
    }
    return instanceId;
  }
}
