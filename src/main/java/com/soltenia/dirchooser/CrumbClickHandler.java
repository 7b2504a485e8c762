package com.soltenia.dirchooser;

import android.app.FragmentManager;
import android.view.View;

/**
 * A click on a crumb goes back to its directory, unless the crumbs' listener handles it.
 */
final class CrumbClickHandler implements View.OnClickListener {

    private final BreadCrumbs crumbs;

    CrumbClickHandler(BreadCrumbs crumbs) {
        this.crumbs = crumbs;
    }

    @Override
    public void onClick(View v) {
        FragmentManager.BackStackEntry entry = (FragmentManager.BackStackEntry) v.getTag();
        if (crumbs.breadCrumbClickListener == null || !crumbs.breadCrumbClickListener.onBreadCrumbClick(entry))
            crumbs.activity.getFragmentManager().popBackStack(entry.getId(), 0);
    }
}
