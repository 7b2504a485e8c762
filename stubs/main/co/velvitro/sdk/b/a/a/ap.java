// Stand-in for the print shop SDK's shrunk analytics hit builder (co.velvitro.sdk.b.a.a).
package co.velvitro.sdk.b.a.a;

import java.util.HashMap;
import java.util.Map;

public class ap {
    private final Map<String, String> fields = new HashMap<>();

    public ap a(String name, String value) {
        if (value != null) {
            fields.put(name, value);
        }
        return this;
    }

    public Map<String, String> a() {
        return new HashMap<>(fields);
    }
}
