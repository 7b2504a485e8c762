/*
 * String-valued flag; each reader returns the stored string, or getValue when the key is missing.
 * Null defaults are allowed because no unboxing happens.
 */
package app.ads.client;

import android.content.SharedPreferences;
import android.os.Bundle;

import org.json.JSONObject;

public final class StringFlag extends Flag {
    /**
     * Shorthand for source 1, which FlagManager resolves from JSON and then from shared
     * preferences.
     */
    public StringFlag(String key, String defaultValue, String testValue) {
        super(1, key, defaultValue, testValue);
    }

    public StringFlag(int source, String key, Object defaultValue, Object testValue) {
        super(source, key, defaultValue, testValue);
    }

    @Override
    public Object readFromPrefs(SharedPreferences sharedPreferences) {
        return sharedPreferences.getString(this.key, (String) getValue());
    }

    @Override
    public Object readFromJson(JSONObject jsonObject) {
        return jsonObject.optString(this.key, (String) getValue());
    }

    @Override
    public Object readFromBundle(Bundle bundle) {
        String bundleKey = "com.google.android.gms.ads.flag.".concat(this.key);
        if (bundle.containsKey(bundleKey)) {
            // A key that is present with a null or non-string value yields null, not the default.
            return bundle.getString(bundleKey);
        } else {
            return (String) getValue();
        }
    }
}
