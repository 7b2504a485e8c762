/*
 * Resolves flag values at runtime from three stores: a Bundle, a JSON configuration parsed from
 * shared preferences, and the shared preferences themselves. getFlagValue waits for initialization
 * and falls back to each flag's own value until preferences are loaded and the manager is enabled;
 * after that it routes by the flag's source. As a preference listener, it reparses the JSON
 * whenever the flag_configuration key changes. Disk reads happen with StrictMode disk checks
 * relaxed, and the caller's thread policy is restored afterwards.
 */
package app.ads.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.os.StrictMode;

import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import javax.annotation.ParametersAreNonnullByDefault;

import org.json.JSONException;
import org.json.JSONObject;

@ParametersAreNonnullByDefault
public final class FlagManager implements SharedPreferences.OnSharedPreferenceChangeListener {

    public final ConditionVariable initLatch = new ConditionVariable();
    public volatile boolean prefsLoaded = false;
    @VisibleForTesting
    public volatile boolean initialized = false;

    public final Object lock = new Object();
    public Context context;

    public Bundle bundleFlags = new Bundle();
    public JSONObject jsonFlags = new JSONObject();
    public boolean debugEnabled = false;
    public boolean disabled = false;
    @Nullable
    public SharedPreferences prefs = null;

    public final void loadFlagConfig(SharedPreferences preferences) {
        if (preferences != null) {
            try {
                // The thread policy is widened only for the read and is put back in the finally
                // block, even if getString throws.
                StrictMode.ThreadPolicy oldPolicy = StrictMode.getThreadPolicy();
                String str;
                try {
                    StrictMode.ThreadPolicy newPolicy = new StrictMode.ThreadPolicy.Builder(oldPolicy).permitDiskReads().permitDiskWrites().build();
                    StrictMode.setThreadPolicy(newPolicy);
                    str = preferences.getString("flag_configuration", "{}");
                } finally {
                    StrictMode.setThreadPolicy(oldPolicy);
                }
                // A missing key parses as the default "{}", giving an empty object that makes
                // every source-1 flag fall through to preferences.
                this.jsonFlags = new JSONObject(str);
            } catch (JSONException e) {
                // an invalid configuration leaves the previous flags in place
            }
        }
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String str) {
        if ("flag_configuration".equals(str)) {
            loadFlagConfig(sharedPreferences);
        }
    }

    public final Object getFlagValue(Flag flag) {
        // Waits up to 5000 ms for the latch. A timeout is fatal only if initialization never ran;
        // otherwise the lookup carries on.
        if (!this.initLatch.block(5000L)) {
            synchronized (this.lock) {
                if (!this.initialized) {
                    throw new IllegalStateException("Flags.initialize() was not called!");
                }
            }
        }

        // The unlocked check is repeated under the lock, so a state change made mid-call is seen
        // before settling on the fallback value.
        if (!this.prefsLoaded || this.prefs == null || this.disabled) {
            synchronized (this.lock) {
                if (!this.prefsLoaded || this.prefs == null || this.disabled) {
                    return flag.getValue();
                }
            }
        }

        int source = flag.source;
        if (source == 2) {
            Bundle bundle = this.bundleFlags;
            if (bundle == null) {
                return flag.getValue();
            }
            return flag.readFromBundle(bundle);
        }
        if (source == 1 && this.jsonFlags.has(flag.key)) {
            return flag.readFromJson(this.jsonFlags);
        }

        StrictMode.ThreadPolicy oldPolicy = StrictMode.getThreadPolicy();
        try {
            StrictMode.ThreadPolicy newPolicy = new StrictMode.ThreadPolicy.Builder(oldPolicy).permitDiskReads().permitDiskWrites().build();
            StrictMode.setThreadPolicy(newPolicy);
            return flag.readFromPrefs(this.prefs);
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }
}
