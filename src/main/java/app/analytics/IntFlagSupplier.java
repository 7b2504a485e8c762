/*
 * Flag supplier with two shared instances: kind 0 returns D() from h5.k.b(), and any other kind
 * returns O() from it cast to int, so new IntFlagSupplier(5) behaves like ONE.
 */
package app.analytics;

import com.google.android.gms.internal.measurement.h5;

import java.util.List;

public final class IntFlagSupplier
    implements FlagSupplier {
  public static final IntFlagSupplier ZERO = new IntFlagSupplier(0);
  public static final IntFlagSupplier ONE = new IntFlagSupplier(1);

  public final int kind;

  public IntFlagSupplier(int kind) {
    this.kind = kind;
  }

  @Override
  public Object get() {
    switch (kind) {
      case 0: {
        List flags = FlagRegistry.flags;
        return h5.k.b().D();
      }
      default: {
        List flags = FlagRegistry.flags;
        return (int) h5.k.b().O();
      }
    }
  }
}
