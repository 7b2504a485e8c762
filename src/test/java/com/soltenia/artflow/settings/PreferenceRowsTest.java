/*
 * Exercises custom preference rows outside any activity. A scrubber row is bound to its real
 * layout and its seek bar is moved as a drag would move it. The test then checks the saved
 * integer. A storage-size subclass is checked for its saved value and its formatted summary. The
 * version row is checked for its title and summary.
 */
package com.soltenia.artflow.settings;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.preference.PreferenceViewHolder;

import com.soltenia.artflow.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferenceRowsTest {
    /**
     * Every preference and the default shared preferences use this one application context, so
     * values written by a row can be read back from the same store.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** Binds the row to its layout and drags its seek bar to the given position. */
    private static SeekBar drag(ScrubberPreference pref, int position) {
        // The row is inflated from the scrubber layout so that binding finds a real seek bar under
        // the expected id.
        final View row = LayoutInflater.from(pref.getContext()).inflate(R.layout.preference_scrubber, null);
        pref.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));
        final SeekBar seekBar = row.findViewById(R.id.seekbar);
        // The listener's start and stop callbacks are called by hand around setProgress, as a
        // user's drag would trigger them; the saved value is checked after the stop.
        pref.changeListener.onStartTrackingTouch(seekBar);
        seekBar.setProgress(position);
        pref.changeListener.onStopTrackingTouch(seekBar);
        return seekBar;
    }

    /**
     * A preference needs a PreferenceManager to persist, so each row is added to a fresh screen
     * made by a manager before it is used.
     */
    private <T extends ScrubberPreference> T attach(T pref, String key) {
        final PreferenceManager manager = new PreferenceManager(context);
        final PreferenceScreen screen = manager.createPreferenceScreen(context);
        pref.setKey(key);
        screen.addPreference(pref);
        return pref;
    }

    @Test
    public void scrubberAndStorageSizeRowsSaveTheirValues() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A maximum of 100 with a step of 5 gives 100 / 5 = 20 seek-bar positions; position 7 then
        // saves 7 × 5 = 35.
        final AttributeSet scrubberAttrs = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.max, "100")
                .addAttribute(R.attr.scrubberIncrement, "5")
                .build();
        final ScrubberPreference scrubber = attach(new ScrubberPreference(context, scrubberAttrs), "painting_smoothing");
        final SeekBar seekBar = drag(scrubber, 7);
        assertEquals(20, seekBar.getMax());
        assertEquals(35, prefs.getInt("painting_smoothing", -1));

        // A range of 250 to 4000 in steps of 250: position 5 saves 250 + 5 × 250 = 1500, and
        // position 1 saves 250 + 250 = 500.
        final AttributeSet sizeAttrs = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.max, "4000")
                .addAttribute(android.R.attr.summary, "Up to %s")
                .addAttribute(R.attr.scrubberMin, "250")
                .addAttribute(R.attr.scrubberIncrement, "250")
                .build();
        final StorageSizePreference size = attach(new StorageSizePreference(context, sizeAttrs), "general_cache_size");
        drag(size, 5);
        assertEquals(1500, prefs.getInt("general_cache_size", -1));
        // The summary pattern's %s gets the size in readable units: 1500 is shown as "1.5GB" and
        // 500 as "500MB".
        assertEquals("Up to 1.5GB", size.getSummary().toString());
        drag(size, 1);
        assertEquals("Up to 500MB", size.getSummary().toString());
    }

    @Test
    public void versionRowShowsTheVersion() {
        // Built with only a context, without attributes, the row must still set its title and a
        // summary that carries the version.
        final VersionPreference pref = new VersionPreference(context);
        assertEquals(context.getString(R.string.version_title), pref.getTitle());
        assertEquals(context.getString(R.string.version_summary, "1.0"), pref.getSummary());
    }
}
