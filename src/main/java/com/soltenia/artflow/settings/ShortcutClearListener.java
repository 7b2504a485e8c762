/*
 * Cancel handler of the shortcut-conflict prompt. It closes the prompt, clears both the committed
 * and pending combinations of the capture dialog, and redraws it.
 */
package com.soltenia.artflow.settings;

import android.content.DialogInterface;

public class ShortcutClearListener implements android.content.DialogInterface.OnClickListener {
    public final ShortcutPreference.Dialog dialog;

    public ShortcutClearListener(ShortcutPreference.Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dlg, int id) {
        dlg.dismiss();
        dialog.combination = ShortcutPreference.Dialog.NONE;
        dialog.pendingCombination = ShortcutPreference.Dialog.NONE;
        dialog.updateDisplay();
    }
}
