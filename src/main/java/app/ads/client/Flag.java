/*
 * Base for typed configuration flags. Each flag carries a key, a source selector, and a default
 * and a test value, and it adds itself to the global registry the moment it is constructed.
 * FlagManager picks which abstract reader to call, and the readers fall back to getValue when the
 * key is absent.
 */
package app.ads.client;

import android.content.SharedPreferences;
import android.os.Bundle;

import app.ads.AdsFlags;

import org.json.JSONObject;

@SuppressWarnings("unused")
public abstract class Flag {
    public final Object defaultValue;
    public final String key;
    public final Object testValue;
    /**
     * FlagManager reads a bundle for 2, JSON and then shared preferences for 1, and shared
     * preferences for any other value.
     */
    public final int source;

    public Flag(int source, String key, Object defaultValue, Object testValue) {
        this.source = source;
        this.key = key;
        this.defaultValue = defaultValue;
        this.testValue = testValue;
        AdsFlags.INSTANCE.registry.flags.add(this);
    }

    public abstract Object readFromJson(JSONObject jsonObject);

    public abstract Object readFromBundle(Bundle bundle);

    public abstract Object readFromPrefs(SharedPreferences sharedPreferences);

    public final Object getValue() {
        // Debug mode swaps in testValue for every flag at once.
        if (!AdsFlags.INSTANCE.flagManager.debugEnabled) {
            return this.defaultValue;
        } else {
            return this.testValue;
        }
    }

    public static void defineLongFlag(String key, long defaultValue, long testValue) {
        new LongFlag(1, key, defaultValue, testValue);
    }

    public static IntFlag defineIntFlag(int defaultValue, int testValue, String key) {
        return new IntFlag(1, key, defaultValue, testValue);
    }

    public static void registerExperimentId() {
        StringFlag stringFlag = new StringFlag(1, "gads:sdk_core_constants:experiment_id", null, null);
        AdsFlags.INSTANCE.registry.experimentFlags.add(stringFlag);
    }
}
