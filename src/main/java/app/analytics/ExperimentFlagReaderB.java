package app.analytics;

import com.google.android.gms.internal.measurement.J5;
import com.google.android.gms.internal.measurement.K5;

import java.util.List;

/**
 * Flag supplier read through J5. Use the shared INSTANCE.
 */
public final class ExperimentFlagReaderB
    implements FlagSupplier {
  public static final ExperimentFlagReaderB INSTANCE = new ExperimentFlagReaderB();

  @Override
  public Object get() {
    // Touches the registry so that its class is initialized.
    List flags = FlagRegistry.flags;
    return ((K5) J5.k.j.b()).a();
  }
}
