/*
 * Accumulates events for one upload batch, keeping a running byte total and a timestamp list
 * parallel to the event list. addEvent refuses an event outside the first event's hour or one that
 * would reach the byte limit, and otherwise stores it and reports whether there is room for more.
 */
package app.analytics;

import com.google.android.gms.internal.measurement.J1_2;
import com.google.android.gms.internal.measurement.y1_2;

import java.util.ArrayList;

public final class EventBatch {
  public final MeasurementService owner;
  public long totalBytes;
  public ArrayList timestamps;
  public ArrayList events;
  public J1_2 batchHeader;

  public EventBatch(MeasurementService owner) {
    this.owner = owner;
  }

  public final boolean addEvent(long timestamp, y1_2 event) {
    if (events == null) {
      this.events = new ArrayList();
    }

    if (timestamps == null) {
      this.timestamps = new ArrayList();
    }

    // All events of one batch fall into the same hour.
    if ((!events.isEmpty())
        && ((y1_2) events.get(0)).w() / 1000L / 60L / 60L != event.w() / 1000L / 60L / 60L) {
      return false;
    } else {
      // Example: with 900 bytes held, a 200-byte event and a limit of 1000, 1100 >= 1000 rejects
      // it and neither list nor the total changes.
      long newSize = totalBytes + event.d();
      this.owner.getConfig();
      if (newSize >= Math.max(0, ((Integer) FlagRegistry.maxBatchBytes.getValue(null)).intValue())) {
        return false;
      } else {
        totalBytes = newSize;
        this.events.add(event);
        this.timestamps.add(Long.valueOf(timestamp));
        int size = events.size();
        this.owner.getConfig();
        // False here means the event was stored and the batch is now full: with a limit of 3 the
        // third call returns false, and a limit below 1 counts as 1.
        return size < Math.max(1, ((Integer) FlagRegistry.maxBatchEvents.getValue(null)).intValue());
      }
    }
  }
}
