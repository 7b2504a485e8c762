// Stand-in for the print shop SDK's shrunk analytics tracker (co.velvitro.sdk.b.a.a): logs each hit,
// sends nothing.
package co.velvitro.sdk.b.a.a;

import android.util.Log;

import java.util.Map;

public class az {
    private final String propertyId;

    az(String propertyId) {
        this.propertyId = propertyId;
    }

    public void a(Map<String, String> hit) {
        Log.i("Velvitro", "analytics " + propertyId + " " + hit);
    }
}
