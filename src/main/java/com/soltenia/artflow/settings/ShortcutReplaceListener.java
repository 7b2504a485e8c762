/*
 * OK handler of the shortcut-conflict prompt. It saves the captured combination to the dialog's
 * preference, unbinds the preference stored under the given key, and closes both the prompt and
 * the capture dialog.
 */
package com.soltenia.artflow.settings;

import android.content.DialogInterface;

import androidx.preference.PreferenceGroup;

public class ShortcutReplaceListener implements android.content.DialogInterface.OnClickListener {
    public final ShortcutPreference.Dialog dialog;
    public final String key;

    public ShortcutReplaceListener(ShortcutPreference.Dialog dialog, String key) {
        this.dialog = dialog;
        this.key = key;
    }

    @Override
    public void onClick(DialogInterface dlg, int id) {
        ShortcutPreference pref = (ShortcutPreference) dialog.getPreference();
        ShortcutPreference.saveShortcut(pref, dialog.combination);
        final PreferenceGroup group = pref.getPreferenceManager().getPreferenceScreen();
        pref = (ShortcutPreference) group.findPreference(key);
        ShortcutPreference.saveShortcut(pref, ShortcutPreference.Dialog.NONE);
        dlg.dismiss();
        dialog.getDialog().dismiss();
    }
}
