package base;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's two preference files: "local_settings.prefs" for values that belong to this device
 * (keys starting with "local.") and the default preferences for the user's settings. The
 * key-generic methods choose the file by the "local." prefix; the *Local, putBoolean and putLong
 * methods always write the local file.
 */
public class LocalSettings {

    public static final String LOCAL_PREFIX = "local.";

    public final SharedPreferences localPrefs;
    public final SharedPreferences appPrefs;

    public LocalSettings(Context context) {
        localPrefs = context.getSharedPreferences("local_settings.prefs", Context.MODE_PRIVATE);
        appPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    private SharedPreferences prefsFor(String key) {
        return key.startsWith(LOCAL_PREFIX) ? localPrefs : appPrefs;
    }

    public String getString(String key, String defValue) {
        return prefsFor(key).getString(key, defValue);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefsFor(key).getBoolean(key, defValue);
    }

    public void putString(String key, String value) {
        prefsFor(key).edit().putString(key, value).apply();
    }

    /** Stores a string by its key's file; null removes it. */
    public void put(String key, String value) {
        putString(key, value);
    }

    public void putBoolean(String key, boolean value) {
        putBooleanLocal(key, value);
    }

    public void putBooleanLocal(String key, boolean value) {
        localPrefs.edit().putBoolean(key, value).apply();
    }

    public void putLong(long value, String key) {
        putLongLocal(value, key);
    }

    public void putLongLocal(long value, String key) {
        localPrefs.edit().putLong(key, value).apply();
    }
}
