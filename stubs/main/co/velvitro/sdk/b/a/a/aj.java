// Stand-in for the print shop SDK's shrunk analytics entry point (co.velvitro.sdk.b.a.a): one
// tracker per property id.
package co.velvitro.sdk.b.a.a;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class aj {
    private static aj instance;
    private final Map<String, az> trackers = new HashMap<>();

    public static synchronized aj a(Context context) {
        if (instance == null) {
            instance = new aj();
        }
        return instance;
    }

    public synchronized az a(String propertyId) {
        az tracker = trackers.get(propertyId);
        if (tracker == null) {
            tracker = new az(propertyId);
            trackers.put(propertyId, tracker);
        }
        return tracker;
    }
}
