/*
 * Checks how the licences page opens from the About screen. On a one-pane layout it must replace
 * the content pane as a page with its own title. On a large landscape layout it must show as a
 * dialog fragment. In both cases the test waits for the licence text, which is read in the
 * background. It then checks the lines held by the list's adapter.
 */
package com.soltenia.artflow.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;

import androidx.preference.PreferenceFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.soltenia.artflow.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LicensesPageTest {

    /**
     * Opens the activity directly on the About screen through the "screen" extra.
     */
    private static SettingsActivity openAbout() {
        final Intent intent = new Intent().putExtra("screen", "settings_about");
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    /**
     * Runs pending transactions so the fragment or dialog the click adds is in place before the
     * caller looks it up.
     */
    private static void clickLicenses(SettingsActivity activity) {
        final PreferenceFragment about = (PreferenceFragment)
                activity.getFragmentManager().findFragmentById(R.id.settings_content_pane);
        about.findPreference("settings_about_licenses").performClick();
        activity.getFragmentManager().executePendingTransactions();
    }

    /** Waits for the background read of the asset and returns the list's lines. */
    private static String[] lines(RecyclerView list) throws InterruptedException {
        // Polls at most 100 times at 20 ms, so it waits about two seconds. Each round idles the
        // main looper so that a result posted back from the background read reaches the adapter.
        // After the limit it returns whatever lines the adapter holds, and the caller's assertions
        // then report the failure.
        final SettingsActivity.LicensesFragment.LicenseAdapter adapter =
                (SettingsActivity.LicensesFragment.LicenseAdapter) list.getAdapter();
        for (int i = 0; i < 100 && adapter.getItemCount() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return adapter.licenseLines;
    }

    @Test
    public void onePaneShowsTheLicencesAsAPage() throws Exception {
        final SettingsActivity activity = openAbout();
        clickLicenses(activity);
        // In one pane the licences fragment takes the content pane's place instead of opening a
        // dialog.
        final Fragment page = activity.getFragmentManager().findFragmentById(R.id.settings_content_pane);
        assertTrue(page instanceof SettingsActivity.LicensesFragment);
        assertEquals(activity.getString(R.string.licenses_title), activity.getSupportActionBar().getTitle());
        final String[] lines = lines((RecyclerView) page.getView());
        assertTrue(Arrays.asList(lines).contains("Material Components for Android"));
        assertTrue(Arrays.asList(lines).contains("Apache License, Version 2.0"));
    }

    /**
     * This qualifier set gives a large landscape screen, which the activity lays out as two panes.
     */
    @Test
    @Config(qualifiers = "sw720dp-w1280dp-h800dp-land")
    public void twoPanesShowTheLicencesAsADialog() throws Exception {
        final SettingsActivity activity = openAbout();
        clickLicenses(activity);
        final SettingsActivity.LicensesFragment dialog = (SettingsActivity.LicensesFragment)
                activity.getFragmentManager().findFragmentByTag("licenses_dialog");
        assertTrue(dialog.getDialog().isShowing());
        // The list lives somewhere inside the dialog's window, so it is found by walking the decor
        // view. More than ten lines shows the asset was actually read.
        assertTrue(lines(findList(dialog.getDialog().getWindow().getDecorView())).length > 10);
    }

    /**
     * Depth-first search that returns the first RecyclerView under the view, or null if there is
     * none.
     */
    private static RecyclerView findList(android.view.View v) {
        if (v instanceof RecyclerView) return (RecyclerView) v;
        if (v instanceof android.view.ViewGroup) {
            final android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                final RecyclerView r = findList(g.getChildAt(i));
                if (r != null) return r;
            }
        }
        return null;
    }
}
