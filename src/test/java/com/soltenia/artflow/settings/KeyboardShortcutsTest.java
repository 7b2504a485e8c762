/*
 * Drives the keyboard shortcuts screen from start to save. It clicks the "undo" row, feeds Ctrl+G
 * into the capture dialog and confirms the dialog. Ctrl+G is already bound to "gallery", so a
 * conflict question appears and the test accepts it. It then pauses the activity and reloads the
 * keymap from storage. That checks that the saved binding moved from "gallery" to "undo".
 */
package com.soltenia.artflow.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import androidx.preference.PreferenceFragment;

import com.soltenia.artflow.R;
import com.soltenia.artflow.ShortcutsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class KeyboardShortcutsTest {

    @Test
    public void aCapturedShortcutReplacesItsConflictAndIsWrittenOnPause() {
        // The "screen" extra makes the activity open straight on the keyboard shortcuts screen in
        // its content pane.
        final Intent intent = new Intent().putExtra("screen", "settings_keyboard_shortcuts");
        final ActivityController<SettingsActivity> controller =
                Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        final SettingsActivity activity = controller.get();
        final PreferenceFragment screen =
                (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.settings_content_pane);
        // Clicking a shortcut row opens its capture dialog as a dialog fragment.
        screen.findPreference("undo").performClick();
        // The pending transaction and the main looper both have to run before the dialog fragment
        // can be found by its tag and its dialog has a window.
        activity.getFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        final DialogFragment capture = (DialogFragment) activity.getFragmentManager()
                .findFragmentByTag("android.support.v14.preference.PreferenceFragment.DIALOG");

        // Ctrl+G, which the bundled keymap gives to "gallery"
        final int ctrl = KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON;
        // The Ctrl key goes down first, then G, and both carry the Ctrl meta state, the way a
        // hardware keyboard sends a chord.
        capture.getDialog().dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CTRL_LEFT, 0, ctrl));
        capture.getDialog().dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_G, 0, ctrl));
        ((AlertDialog) capture.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming a chord that another action already uses raises a second alert rather than
        // saving at once.
        final AlertDialog conflict = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The question names the current owner ("gallery") first and the new action ("undo")
        // second.
        assertEquals(activity.getString(R.string.shortcut_replace_question,
                activity.getString(R.string.shortcut_gallery), activity.getString(R.string.shortcut_undo)),
                shadowOf(conflict).getMessage().toString());
        conflict.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The write happens on pause, so the keymap is only reloaded after it to read what was
        // stored rather than what is in memory.
        controller.pause();
        ShortcutsManager.loadKeymap(activity);
        // The expected value is packed with META_CTRL_ON only, although the events also carried
        // the left-Ctrl flag. The test therefore requires the side-specific flag to be absent from
        // the stored shortcut.
        final long ctrlG = ShortcutsManager.packShortcut(KeyEvent.KEYCODE_G, KeyEvent.META_CTRL_ON);
        assertEquals(ctrlG, (long) (Long) ShortcutsManager.getInstance().keyBindings.get("undo"));
        // Accepting the replacement must leave the old owner with no binding, not a duplicate.
        assertNull(ShortcutsManager.getInstance().keyBindings.get("gallery"));
    }
}
