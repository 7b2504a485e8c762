package com.soltenia.artflow;

import android.view.KeyEvent;
import android.widget.TextView;

public final class ImageSizeWidthEditorListener implements TextView.OnEditorActionListener {

    public final ImageSizeDialogFragment imageSizeDialog;

    public ImageSizeWidthEditorListener(ImageSizeDialogFragment imageSizeDialog) {
        this.imageSizeDialog = imageSizeDialog;
    }

    /**
     * Consumes every action; the keyboard is hidden only while the width is valid.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        if (imageSizeDialog.widthValid)
            UiUtils.hideSoftInput(v);

        return true;
    }
}
