package app.analytics;

import com.google.android.gms.internal.measurement.D6;
import com.google.android.gms.internal.measurement.E6;

import java.util.List;

/**
 * Flag supplier read through D6. Use the shared INSTANCE.
 */
public final class ExperimentFlagReaderA
    implements FlagSupplier {
  public static final ExperimentFlagReaderA INSTANCE = new ExperimentFlagReaderA();

  @Override
  public Object get() {
    // Touches the registry so that its class is initialized.
    List flags = FlagRegistry.flags;
    return ((E6) D6.k.j.b()).a();
  }
}
