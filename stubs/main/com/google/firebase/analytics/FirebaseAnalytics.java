// Stand-in for Firebase Analytics (com.google.firebase.analytics.FirebaseAnalytics), which is
// not served by the registry. Only the shrunk members the app calls are here. Nothing is sent
// anywhere: events and user properties are kept in memory (Q0) so that tests can read them.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.internal.measurement.Q0;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    /** The measurement client that keeps what is logged. */
    public final Q0 a = new Q0();

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    /** Logs the event {@code name} with its parameters (may be null). */
    public void a(Bundle params, String name) {
        a.logEvent(name, params);
    }
}
