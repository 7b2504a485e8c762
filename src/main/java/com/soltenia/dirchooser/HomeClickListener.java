package com.soltenia.dirchooser;

import android.app.FragmentManager;
import android.view.View;

/**
 * Goes back to the external storage root: pops every directory from the first one navigated to.
 */
final class HomeClickListener implements View.OnClickListener {

    private final DirChooser chooser;

    HomeClickListener(DirChooser chooser) {
        this.chooser = chooser;
    }

    @Override
    public void onClick(View v) {
        if (chooser.startPath != null) {
            chooser.getFragmentManager().popBackStack(chooser.startPath, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            DirChooser.clearStartPath(chooser, null);
        }
    }
}
