package com.soltenia.widget;

import android.app.FragmentManager;

/**
 * Gets a click on a crumb first (the root crumb's entry is null); returning true keeps the
 * crumbs from going back to that entry.
 */
public interface OnBreadCrumbClickListener {
    boolean onBreadCrumbClick(FragmentManager.BackStackEntry entry);
}
