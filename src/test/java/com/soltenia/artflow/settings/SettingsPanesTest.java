/*
 * Checks the two layouts of the settings activity. On a default screen one pane holds the category
 * list, and picking a category replaces it. The action bar title follows each screen, and popping
 * the back stack restores both. On a large landscape screen the categories and their content are
 * shown side by side, with General selected at start. Picking another category swaps the content
 * pane and moves the highlight colour to that category's row.
 */
package com.soltenia.artflow.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;

import androidx.preference.PreferenceFragment;

import com.soltenia.artflow.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SettingsPanesTest {

    /**
     * Advancing the clock by 100 ms also runs main-thread work posted with a short delay, not only
     * what is due now.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Only valid for panes that hold a PreferenceFragment; any other fragment there fails the
     * cast.
     */
    private static PreferenceFragment pane(SettingsActivity activity, int id) {
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(id);
    }

    @Test
    public void onePaneGoesThroughItsStackWithABreadcrumbTitle() {
        // The default test configuration is a small screen, so the activity starts in one pane on
        // the category list.
        final SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        assertTrue(pane(activity, R.id.settings_content_pane) instanceof SettingsActivity.CategoriesFragment);
        assertEquals(activity.getString(R.string.settings_title), activity.getSupportActionBar().getTitle());

        pane(activity, R.id.settings_content_pane).findPreference("settings_painting").performClick();
        activity.getFragmentManager().executePendingTransactions();
        idle();
        final PreferenceFragment content = pane(activity, R.id.settings_content_pane);
        // The content is identified by its preference screen's key, which matches the key of the
        // row that was clicked.
        assertEquals("settings_painting", content.getPreferenceScreen().getKey());
        assertEquals(activity.getString(R.string.settings_painting), activity.getSupportActionBar().getTitle());

        // Back pops the framework fragment stack (Robolectric's back finishes the activity)
        assertTrue(activity.getFragmentManager().popBackStackImmediate());
        // The title is updated after the pop, so the looper runs before the title is checked.
        idle();
        assertTrue(pane(activity, R.id.settings_content_pane) instanceof SettingsActivity.CategoriesFragment);
        assertEquals(activity.getString(R.string.settings_title), activity.getSupportActionBar().getTitle());
    }

    @Test
    @Config(qualifiers = "sw720dp-w1280dp-h800dp-land")
    public void twoPanesShowTheCategoriesBesideTheirContentWithTheRowHighlighted() {
        final SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        assertTrue(activity.twoPane);
        assertTrue(pane(activity, R.id.settings_categories_pane) instanceof SettingsActivity.CategoriesFragment);
        // With nothing chosen yet, the content pane opens on the General screen.
        assertEquals("settings_general", pane(activity, R.id.settings_content_pane).getPreferenceScreen().getKey());

        pane(activity, R.id.settings_categories_pane).findPreference("settings_input").performClick();
        activity.getFragmentManager().executePendingTransactions();
        idle();
        assertEquals("settings_input", pane(activity, R.id.settings_content_pane).getPreferenceScreen().getKey());
        // screenViewIds maps each category key to the view id of its row in the categories pane.
        final View row = activity.findViewById(SettingsActivity.screenViewIds.get("settings_input"));
        assertEquals(activity.getColor(R.color.settings_row_highlight), ((ColorDrawable) row.getBackground()).getColor());
        final View previous = activity.findViewById(SettingsActivity.screenViewIds.get("settings_general"));
        // The previous selection must lose its ColorDrawable background, so only one row stays
        // highlighted.
        assertTrue(!(previous.getBackground() instanceof ColorDrawable));
    }
}
