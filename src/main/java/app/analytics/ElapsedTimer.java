/*
 * Pairs a name with the SystemClock.elapsedRealtime reading taken at construction, in milliseconds
 * since boot.
 */
package app.analytics;

import android.os.SystemClock;

public final class ElapsedTimer {
  public final String name;
  public final long startTime;

  public ElapsedTimer(MeasurementService service, String name) {
    this.name = name;
    service.getClock();
    this.startTime = SystemClock.elapsedRealtime();
  }
}
