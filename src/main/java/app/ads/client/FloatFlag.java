/*
 * Float-valued flag whose readers return the stored float or, when the key is missing, getValue.
 * Because that value is unboxed, defaultValue and testValue must be non-null Float objects.
 */
package app.ads.client;

import android.content.SharedPreferences;
import android.os.Bundle;

import org.json.JSONObject;

public final class FloatFlag extends Flag {
    public FloatFlag(int source, String key, Object value, Object testValue) {
        super(source, key, value, testValue);
    }

    @Override
    public Object readFromJson(JSONObject source) {
        float defaultValue = (Float) getValue();
        return (float) source.optDouble(this.key, defaultValue);
    }

    @Override
    public Object readFromBundle(Bundle source) {
        // Bundle entries are stored under the fixed prefix followed by the key, not under the bare
        // key.
        String bundleKey = "com.google.android.gms.ads.flag.".concat(this.key);
        if (source.containsKey(bundleKey)) {
            return source.getFloat(bundleKey);
        } else {
            return (Float) getValue();
        }
    }

    @Override
    public Object readFromPrefs(SharedPreferences preferences) {
        float defaultValue = (Float) getValue();
        return preferences.getFloat(this.key, defaultValue);
    }
}
