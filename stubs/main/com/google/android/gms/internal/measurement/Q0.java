// Stand-in for the measurement client behind Firebase Analytics (shrunk name Q0). It keeps the
// logged events and the user properties in memory, in the order they came, and sends nothing.
package com.google.android.gms.internal.measurement;

import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Q0 {
    /** A logged event: its name and parameters (null when none were given). */
    public static final class Event {
        public final String name;
        public final Bundle params;

        Event(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }
    }

    public final List<Event> events = Collections.synchronizedList(new ArrayList<>());
    public final Map<String, Object> userProperties =
            Collections.synchronizedMap(new LinkedHashMap<>());

    /** Runs a queued measurement call, e.g. setting a user property. */
    public void b(F0_2 call) {
        call.run();
    }

    public void logEvent(String name, Bundle params) {
        Log.d("Analytics", "event " + name + " " + params);
        events.add(new Event(name, params == null ? null : new Bundle(params)));
    }

    void setUserProperty(String name, Object value) {
        Log.d("Analytics", "user property " + name + "=" + value);
        userProperties.put(name, value);
    }
}
