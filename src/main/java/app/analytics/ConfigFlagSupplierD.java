/*
 * Supplies one configuration value per instance, choosing the branch by kind. Two shared
 * instances, primary with kind 0 and secondary with kind 1, are made in the static initializer.
 */
package app.analytics;

import com.google.android.gms.internal.measurement.Y5;
import com.google.android.gms.internal.measurement.a6;
import com.google.android.gms.internal.measurement.h5;

import java.util.List;

public final class ConfigFlagSupplierD implements FlagSupplier {
    public static final ConfigFlagSupplierD primary;
    public static final ConfigFlagSupplierD secondary;
    public final int kind;

    static {
        primary = new ConfigFlagSupplierD(0);
        secondary = new ConfigFlagSupplierD(1);
    }

    public ConfigFlagSupplierD(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object get() {
        switch (this.kind) {
            case 0:
                // reading the registry makes sure it is initialized
                List list = FlagRegistry.flags;
                // The result is narrowed to int and returned boxed as an Integer.
                return (int) h5.k.b().i();
            // Any kind other than 0 lands here, and it does not read FlagRegistry.flags first.
            default:
                return ((a6) Y5.k.j.b()).c();
        }
    }
}
