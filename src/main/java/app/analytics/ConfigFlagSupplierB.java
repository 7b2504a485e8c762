/*
 * Supplies one configuration value per instance, choosing the branch by kind. The shared primary
 * instance uses kind 0 and secondary uses kind 1, and both are built once when the class loads.
 */
package app.analytics;

import com.google.android.gms.internal.measurement.h5;
import com.google.android.gms.internal.measurement.i6;
import com.google.android.gms.internal.measurement.j6;

import java.util.List;

public final class ConfigFlagSupplierB implements FlagSupplier {
    public static final ConfigFlagSupplierB primary;
    public static final ConfigFlagSupplierB secondary;
    public final int kind;

    static {
        primary = new ConfigFlagSupplierB(0);
        secondary = new ConfigFlagSupplierB(1);
    }

    public ConfigFlagSupplierB(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object get() {
        switch (this.kind) {
            case 0:
                // reading the registry makes sure it is initialized
                List list = FlagRegistry.flags;
                // Unlike the kind 0 branch of ConfigFlagSupplier, the result is returned as is,
                // without an int cast.
                return h5.k.b().M();
            // Any kind other than 0 lands here.
            default:
                List list2 = FlagRegistry.flags;
                return ((j6) i6.k.j.b()).b();
        }
    }
}
