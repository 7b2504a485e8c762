/*
 * Checks how LocalSettings splits keys between two preference files. Keys starting with "local."
 * go to local_settings.prefs, and all others go to the default shared preferences. Each write is
 * found in the file it should reach and is absent from the other. It is then read back through a
 * new instance, so nothing relies on in-memory state of the writer.
 */
package base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The native side's properties go through LocalSettings: "local." keys stay on the device. */
@RunWith(RobolectricTestRunner.class)
public class LocalSettingsTest {

    @Test
    public void localKeysGoToLocalFileAndOthersToDefaultPrefs() {
        Context ctx = RuntimeEnvironment.getApplication();
        LocalSettings settings = new LocalSettings(ctx);
        // Prefixed key: stored only in local_settings.prefs.
        settings.putString("local.recent_brush", "pencil");
        // Unprefixed key: stored only in the default preferences.
        settings.putString("brush_size", "12");

        assertEquals("pencil", ctx.getSharedPreferences("local_settings.prefs", 0)
                .getString("local.recent_brush", null));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(ctx).contains("local.recent_brush"));
        assertEquals("12", PreferenceManager.getDefaultSharedPreferences(ctx)
                .getString("brush_size", null));
        assertFalse(ctx.getSharedPreferences("local_settings.prefs", 0).contains("brush_size"));

        // read back through the same routing, by a fresh instance
        LocalSettings again = new LocalSettings(ctx);
        assertEquals("pencil", again.getString("local.recent_brush", null));
        assertEquals("12", again.getString("brush_size", null));
    }

    @Test
    public void putBooleanIsReadFromLocalPrefs() {
        // Onboarding stores its grant with putBoolean and reads it from localPrefs.
        LocalSettings settings = new LocalSettings(RuntimeEnvironment.getApplication());
        // Although this key lacks the "local." prefix, the value must be readable through
        // localPrefs of a new instance.
        settings.putBoolean("arg_was_permissions_granted", true);
        assertTrue(new LocalSettings(RuntimeEnvironment.getApplication())
                .localPrefs.getBoolean("arg_was_permissions_granted", false));
    }
}
