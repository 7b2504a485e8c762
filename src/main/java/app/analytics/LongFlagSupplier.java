/*
 * Flag supplier with two shared instances: kind 0 returns r() from h5.k.b(), and any other kind
 * returns a() from D5.k.b(), so a kind of 2 behaves like ONE.
 */
package app.analytics;

import com.google.android.gms.internal.measurement.D5;
import com.google.android.gms.internal.measurement.h5;

import java.util.List;

public final class LongFlagSupplier
    implements FlagSupplier {
  public static final LongFlagSupplier ZERO = new LongFlagSupplier(0);
  public static final LongFlagSupplier ONE = new LongFlagSupplier(1);

  public final int kind;

  public LongFlagSupplier(int kind) {
    this.kind = kind;
  }

  @Override
  public Object get() {
    switch (kind) {
      case 0: {
        List flags = FlagRegistry.flags;
        return h5.k.b().r();
      }
      default: {
        List flags = FlagRegistry.flags;
        return D5.k.b().a();
      }
    }
  }
}
