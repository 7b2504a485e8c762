package com.soltenia.artflow;

import android.view.KeyEvent;
import android.widget.TextView;

public final class ImageSizeHeightEditorListener implements TextView.OnEditorActionListener {

    public final ImageSizeDialogFragment imageSizeDialog;

    public ImageSizeHeightEditorListener(ImageSizeDialogFragment imageSizeDialog) {
        this.imageSizeDialog = imageSizeDialog;
    }

    /**
     * Consumes every action; the keyboard is hidden only while the height is valid.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        if (imageSizeDialog.heightValid)
            UiUtils.hideSoftInput(v);

        return true;
    }
}
