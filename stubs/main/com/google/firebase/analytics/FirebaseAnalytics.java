// Stand-in for Firebase Analytics (com.google.firebase.analytics.FirebaseAnalytics): only the
// members the app calls. Nothing is sent anywhere: events and user properties are kept in memory,
// in the order they came, so that tests can read them.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class FirebaseAnalytics {
    /** A logged event: its name and parameters (null when none were given). */
    public static final class Event {
        public final String name;
        public final Bundle params;

        Event(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }
    }

    private static FirebaseAnalytics instance;

    public final List<Event> events = Collections.synchronizedList(new ArrayList<>());
    public final Map<String, String> userProperties =
            Collections.synchronizedMap(new LinkedHashMap<>());

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    /** Logs the event {@code name} with its parameters (may be null). */
    public void logEvent(String name, Bundle params) {
        Log.d("Analytics", "event " + name + " " + params);
        events.add(new Event(name, params == null ? null : new Bundle(params)));
    }

    public void setUserProperty(String name, String value) {
        Log.d("Analytics", "user property " + name + "=" + value);
        userProperties.put(name, value);
    }
}
