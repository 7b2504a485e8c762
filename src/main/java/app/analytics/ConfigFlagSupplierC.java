/*
 * Supplies one configuration value per instance, choosing the branch by kind. Two shared
 * instances, primary with kind 0 and secondary with kind 1, are made in the static initializer.
 */
package app.analytics;

import com.google.android.gms.internal.measurement.Y5;
import com.google.android.gms.internal.measurement.a6;
import com.google.android.gms.internal.measurement.h5;

import java.util.List;

public final class ConfigFlagSupplierC implements FlagSupplier {
    public static final ConfigFlagSupplierC primary;
    public static final ConfigFlagSupplierC secondary;
    public final int kind;

    static {
        primary = new ConfigFlagSupplierC(0);
        secondary = new ConfigFlagSupplierC(1);
    }

    public ConfigFlagSupplierC(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object get() {
        switch (this.kind) {
            case 0:
                // reading the registry makes sure it is initialized
                List list = FlagRegistry.flags;
                return h5.k.b().H();
            // Unlike kind 0, this branch does not read FlagRegistry.flags first, so it does not
            // force registry initialization.
            default:
                return ((a6) Y5.k.j.b()).a();
        }
    }
}
