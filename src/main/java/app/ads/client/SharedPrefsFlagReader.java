/*
 * FlagReader over SharedPreferences that tolerates values stored under a different type than the
 * one requested. When the typed getter throws ClassCastException, it retries with the string or
 * narrower accessor.
 */
package app.ads.client;

import android.content.SharedPreferences;

public final class SharedPrefsFlagReader implements FlagReader {
    public final SharedPreferences prefs;

    public SharedPrefsFlagReader(SharedPreferences sharedPreferences) {
        this.prefs = sharedPreferences;
    }

    @Override
    public final Double getDouble(String key, double defaultValue) {
        try {
            return (double) this.prefs.getFloat(key, (float) defaultValue);
        } catch (ClassCastException e) {
            // A value saved as the string "0.25" comes back as 0.25, while a non-numeric string
            // throws NumberFormatException.
            return Double.parseDouble(this.prefs.getString(key, String.valueOf(defaultValue)));
        }
    }

    @Override
    public final String getString(String key, String defaultValue) {
        return this.prefs.getString(key, defaultValue);
    }

    @Override
    public final Long getLong(long defaultValue, String key) {
        try {
            return this.prefs.getLong(key, defaultValue);
        } catch (ClassCastException unused) {
            // Falls back to an int entry. The default is narrowed to int, so a default of
            // 3000000000 becomes -1294967296 when the key is absent.
            return (long) this.prefs.getInt(key, (int) defaultValue);
        }
    }

    @Override
    public final Boolean getBoolean(String key, boolean defaultValue) {
        try {
            return this.prefs.getBoolean(key, defaultValue);
        } catch (ClassCastException e) {
            return Boolean.parseBoolean(this.prefs.getString(key, String.valueOf(defaultValue)));
        }
    }
}
