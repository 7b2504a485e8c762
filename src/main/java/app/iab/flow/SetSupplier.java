/*
 * Every get() returns the same HashSet given at construction, never a new one, so whatever fills
 * it adds into that set.
 */
package app.iab.flow;

import java.util.HashSet;
import java.util.function.Supplier;

public final class SetSupplier implements Supplier {
    public final HashSet set;

    public SetSupplier(HashSet set) {
        this.set = set;
    }

    @Override
    public final Object get() {
        return this.set;
    }
}
