/*
 * Serves two roles. As a Converter, it turns a binder into a MeasurementManager: it returns null
 * for a null binder, the local object when the binder lives in this process, and a
 * MeasurementManagerProxy otherwise. As a Supplier, it builds a PriorityConfigSetFactory holding
 * one PriorityConfig per transport Priority.
 */
package app.ads.client;

import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.internal.measurement.h3_2;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import app.provider.Converter;
import app.scheduling.Constraints;
import app.scheduling.PriorityConfig;
import app.scheduling.PriorityConfigSetFactory;
import app.transport.Priority;
import app.util.Supplier;

public final class PriorityConfigFactory implements Supplier, Converter {

    @Override
    public Object fromBinder(IBinder binder) {
        // reads the stub's field, which loads that class
        int defaultCode = MeasurementManagerStub.DEFAULT_CODE;
        MeasurementManager manager;
        if (binder == null) {
            manager = null;
        } else {
            IInterface queryLocalInterface = binder.queryLocalInterface("com.google.android.gms.ads.measurement.IMeasurementManager");
            manager = queryLocalInterface instanceof MeasurementManager ? (MeasurementManager) queryLocalInterface
                    : new MeasurementManagerProxy(binder, "com.google.android.gms.ads.measurement.IMeasurementManager");
        }
        return manager;
    }

    @Override
    public Object get() {
        h3_2 clock = new h3_2();
        HashMap hashMap = new HashMap<>();

        Priority priority = Priority.DEFAULT;
        Set set = Collections.emptySet();
        if (set == null) {
            throw new NullPointerException("Null flags");
        }

        // DEFAULT gets 30000 as its first value, HIGHEST gets 1000 and VERY_LOW gets 86400000,
        // while all three share 86400000 as the second value.
        hashMap.put(priority, new PriorityConfig(30000L, 86400000L, set));

        Priority priority2 = Priority.HIGHEST;
        Set set2 = Collections.emptySet();
        if (set2 == null) {
            throw new NullPointerException("Null flags");
        }

        hashMap.put(priority2, new PriorityConfig(1000L, 86400000L, set2));

        Priority priority3 = Priority.VERY_LOW;
        Set set3 = Collections.emptySet();
        if (set3 == null) {
            throw new NullPointerException("Null flags");
        }
        Constraints.Constraint[] constraints = {Constraints.Constraint.DEVICE_IDLE};
        // Only VERY_LOW carries a constraint set, which holds DEVICE_IDLE and is wrapped as
        // unmodifiable; the other priorities use empty sets.
        Set unmodifiableSet = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(constraints)));
        if (unmodifiableSet == null) {
            throw new NullPointerException("Null flags");
        }

        hashMap.put(priority3, new PriorityConfig(86400000L, 86400000L, unmodifiableSet));

        // Guards completeness: the map has three entries, so get throws as soon as Priority has a
        // fourth constant with no entry here.
        if (hashMap.keySet().size() < Priority.values().length) {
            throw new IllegalStateException("Not all priorities have been configured");
        }
        new HashMap<>();
        // The h3_2 instance created on the first line is handed over together with the map.
        return new PriorityConfigSetFactory(clock, hashMap);
    }
}
