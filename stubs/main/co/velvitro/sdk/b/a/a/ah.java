// Stand-in for the print shop SDK's shrunk analytics usage counter (co.velvitro.sdk.b.a.a): counts
// the features used, sends nothing.
package co.velvitro.sdk.b.a.a;

import java.util.EnumMap;
import java.util.Map;

public class ah {
    private static final ah instance = new ah();
    private final Map<ai, Integer> counts = new EnumMap<>(ai.class);

    public static ah a() {
        return instance;
    }

    public synchronized void a(ai usage) {
        Integer n = counts.get(usage);
        counts.put(usage, n == null ? 1 : n + 1);
    }
}
