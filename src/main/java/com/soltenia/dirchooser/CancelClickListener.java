/*
 * Closes the chooser activity with finish on any click, so nothing is moved.
 */
package com.soltenia.dirchooser;

import android.view.View;

/** Leaves the chooser without moving anything. */
final class CancelClickListener implements View.OnClickListener {

    private final DirChooser chooser;

    CancelClickListener(DirChooser chooser) {
        this.chooser = chooser;
    }

    @Override
    public void onClick(View v) {
        chooser.finish();
    }
}
