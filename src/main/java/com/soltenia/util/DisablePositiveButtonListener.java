package com.soltenia.util;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.CompoundButton;

import androidx.appcompat.app.AlertDialog;

/**
 * Listens to the confirm dialog's "don't ask again" box. While it is checked the dialog can only
 * be declined, so the positive button is disabled.
 */
public final class DisablePositiveButtonListener implements CompoundButton.OnCheckedChangeListener {
    public final ConfirmDialogFragment dialog;

    public DisablePositiveButtonListener(ConfirmDialogFragment dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Dialog shown = dialog.getDialog();
        if (shown instanceof AlertDialog) {
            Button positive = ((AlertDialog) shown).getButton(DialogInterface.BUTTON_POSITIVE);
            if (positive != null)
                positive.setEnabled(!isChecked);
        }
    }
}
