/*
 * Supplies one configuration value per instance, choosing the branch by kind. The shared primary
 * instance uses kind 0 and secondary uses kind 1, and both are created once in the static
 * initializer.
 */
package app.analytics;

import com.google.android.gms.internal.measurement.h5;
import com.google.android.gms.internal.measurement.o6;
import com.google.android.gms.internal.measurement.p6;

import java.util.List;

public final class ConfigFlagSupplier implements FlagSupplier {
    public static final ConfigFlagSupplier primary;
    public static final ConfigFlagSupplier secondary;
    public final int kind;

    static {
        primary = new ConfigFlagSupplier(0);
        secondary = new ConfigFlagSupplier(1);
    }

    public ConfigFlagSupplier(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object get() {
        switch (this.kind) {
            case 0:
                // reading the registry makes sure it is initialized
                List list = FlagRegistry.flags;
                // The result is narrowed to int and returned boxed as an Integer.
                return (int) h5.k.b().I();
            // Any kind other than 0 takes this branch, not just 1.
            default:
                List list2 = FlagRegistry.flags;
                return ((p6) o6.k.j.b()).a();
        }
    }
}
