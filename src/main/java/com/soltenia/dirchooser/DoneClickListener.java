package com.soltenia.dirchooser;

import android.view.View;

/** Moves the shared file into the directory shown. */
final class DoneClickListener implements View.OnClickListener {

    private final DirChooser chooser;

    DoneClickListener(DirChooser chooser) {
        this.chooser = chooser;
    }

    @Override
    public void onClick(View v) {
        DirChooser.moveSharedFile(chooser);
    }
}
