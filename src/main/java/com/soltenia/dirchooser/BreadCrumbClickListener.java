package com.soltenia.dirchooser;

import android.app.FragmentManager;

/**
 * Gets a click on a crumb first; returning true keeps the crumbs from going back to that entry.
 */
public interface BreadCrumbClickListener {
    boolean onBreadCrumbClick(FragmentManager.BackStackEntry entry);
}
