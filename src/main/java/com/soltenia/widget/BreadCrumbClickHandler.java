package com.soltenia.widget;

import android.app.FragmentManager;
import android.view.View;

/**
 * A click on a crumb goes back to its entry, the root crumb to the bottom of the back stack,
 * unless the crumbs' listener handles it.
 */
final class BreadCrumbClickHandler implements View.OnClickListener {

    private final FancyBreadCrumbs crumbs;

    BreadCrumbClickHandler(FancyBreadCrumbs crumbs) {
        this.crumbs = crumbs;
    }

    @Override
    public void onClick(View v) {
        FragmentManager.BackStackEntry entry = (FragmentManager.BackStackEntry) v.getTag();
        if (crumbs.breadCrumbClickListener != null && crumbs.breadCrumbClickListener.onBreadCrumbClick(entry))
            return;
        FragmentManager fm = crumbs.activity.getFragmentManager();
        if (entry == null)
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        else
            fm.popBackStack(entry.getId(), 0);
    }
}
