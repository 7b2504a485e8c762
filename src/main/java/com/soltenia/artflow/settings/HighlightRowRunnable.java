/*
 * Moves the two-pane settings row highlight to the row of a newly shown preference screen. The
 * shared SettingsState remembers which screen key is highlighted. Each run first gives the
 * previous row back the theme's selectable background, then stores the new key and paints the new
 * row in the accent color.
 */
package com.soltenia.artflow.settings;

import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.preference.PreferenceScreen;

import androidx.appcompat.widget.TintTypedArray;

/**
 * A runnable to update row highlight on the presented screen.
 */
public class HighlightRowRunnable implements Runnable {
    public final SettingsActivity.SettingsState holder;
    public final PreferenceScreen preference;

    public HighlightRowRunnable(SettingsActivity.SettingsState holder, PreferenceScreen preference) {
        this.holder = holder;
        this.preference = preference;
    }

    @Override
    public void run() {
        final SettingsActivity activity = holder.settingsActivity;
        // Highlighting applies only in the two-pane layout, and a screen without a key cannot be
        // mapped to a row view.
        if (!activity.twoPane || preference.getKey() == null) { return; }

        if (holder.screenKey != null) { // Un-highlight row from last screen
            final View previousRowView = activity.findViewById(
                    SettingsActivity.screenViewIds.get(holder.screenKey));
            if (previousRowView != null) {
                // The attribute is read from the activity theme, and the array is recycled in
                // finally so it is released even if the lookup throws.
                final TintTypedArray a =
                        TintTypedArray.obtainStyledAttributes(activity, null, new int[]{
                                android.R.attr.selectableItemBackground});
                final Drawable borderlessBg;
                try {
                    borderlessBg = a.getDrawable(0);
                } finally {
                    a.recycle();
                }
                previousRowView.setBackground(borderlessBg);
            }
        }

        // The key is stored before the lookup so the next run knows which row to reset.
        holder.screenKey = preference.getKey();
        // Highlight row for current screen
        final View newRowView = activity.findViewById(
                SettingsActivity.screenViewIds.get(holder.screenKey));
        if (newRowView != null) {
            newRowView.setBackgroundColor(holder.accentColor);
        }
    }

}
