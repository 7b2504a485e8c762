/*
 * Runnable that applies a conditional property change for an app once the measurement service is
 * ready, looking up the app's metadata and passing it with the record to either the delete call or
 * the set call.
 */
package app.analytics;

import com.google.android.gms.measurement.internal.zzac;
import com.google.android.gms.measurement.internal.zzq;

import common.Preconditions;

public final class AppRecordTask
    implements Runnable {
  public final ServiceContext owner;
  public final zzac record;

  public AppRecordTask(ServiceContext owner, zzac record) {
    this.owner = owner;
    this.record = record;
  }

  @Override
  public final void run() {
    MeasurementService service = owner.service;
    // Readiness is established before any metadata lookup or store change.
    service.ensureReady();
    zzac record = this.record;
    // A property without a value is removed, otherwise it is set.
    if (record.l.b() == null) {
      String appId = record.j;
      Preconditions.checkNotEmpty(appId);
      zzq metadata = service.getAppMetadata(appId);
      // An app without metadata is skipped silently in both branches, so nothing is deleted or set
      // for it.
      if (metadata != null) {
        service.deleteConditionalProperty(record, metadata);
      }
      return;
    }
    String appId = record.j;
    Preconditions.checkNotEmpty(appId);
    zzq metadata = service.getAppMetadata(appId);
    if (metadata != null) {
      service.setConditionalProperty(record, metadata);
    }
  }
}
