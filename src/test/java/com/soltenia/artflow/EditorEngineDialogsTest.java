/*
 * Calls Editor's engine-facing methods through LaterRun.fromEngine and checks both what appears on
 * screen and the recorded replies. Dialogs are found by the fragment tags native_ui_dialog and
 * progress_fragment_tag and their buttons are pressed. Each answer is looked up in
 * ShadowEditor.dialogAnswers under the id the call passed. Snackbar text is read from the material
 * snackbar_text view, and property writes are checked against the two SharedPreferences files
 * directly.
 */
package com.soltenia.artflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.soltenia.artflow.util.InputDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What the engine asks of Editor: its dialogs, busy states, notifications and properties. */
@RunWith(RobolectricTestRunner.class)
public class EditorEngineDialogsTest {

    /**
     * Returns null when no fragment holds the tag, so a dismissal can be checked as well as a
     * shown dialog read.
     */
    private static AlertDialog nativeDialog(Editor editor) {
        DialogFragment fragment = (DialogFragment) editor.getFragmentManager().findFragmentByTag("native_ui_dialog");
        return fragment == null ? null : (AlertDialog) fragment.getDialog();
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static String button(AlertDialog dialog, int which) {
        return dialog.getButton(which).getText().toString();
    }

    @Test
    public void engineDialogsShowTitlesAndButtonsAndAnswerTheEngine() throws Exception {
        Editor editor = LaterRun.launch(1, null).get();

        // The dialog is read right after fromEngine returns, with no idle, so the call must have
        // shown it by then. No negative label is passed, and the button defaults to Cancel.
        LaterRun.fromEngine(() -> editor.showInputDialog("Name of the new layer", "Layer name", 7L, "Rename", "Apply"));
        AlertDialog input = nativeDialog(editor);
        assertEquals("Rename", text(input, androidx.appcompat.R.id.alertTitle));
        assertEquals("Name of the new layer", text(input, R.id.dialog_content));
        assertEquals("Apply", button(input, DialogInterface.BUTTON_POSITIVE));
        assertEquals("Cancel", button(input, DialogInterface.BUTTON_NEGATIVE));
        ((InputDialogFragment) editor.getFragmentManager().findFragmentByTag("native_ui_dialog"))
                .customView.<com.google.android.material.textfield.TextInputLayout>findViewById(R.id.input_edit_text_layout)
                .getEditText().setText("Sky");
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The reply reaches dialogAnswers only after the looper runs, keyed by the 7 passed above
        // and holding the text typed into the field.
        LaterRun.idle(10);
        assertEquals("Sky", ShadowEditor.dialogAnswers.get(7L));

        LaterRun.fromEngine(() -> editor.showConfirmDialog("Merge all layers?", 8L, "Merge", "Keep"));
        AlertDialog confirm = nativeDialog(editor);
        assertEquals("Merge all layers?", text(confirm, android.R.id.message));
        assertEquals("Keep", button(confirm, DialogInterface.BUTTON_NEGATIVE));
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        LaterRun.idle(10);
        // Pressing the negative button is recorded as false, not left out.
        assertEquals(false, ShadowEditor.dialogAnswers.get(8L));

        LaterRun.fromEngine(() -> editor.showImageSizeDialog(800, 600, 4096, 4096, 9L, "Resize image", "New size"));
        AlertDialog size = nativeDialog(editor);
        assertEquals("Resize image", text(size, androidx.appcompat.R.id.alertTitle));
        assertEquals("OK", button(size, DialogInterface.BUTTON_POSITIVE));
        size.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LaterRun.idle(10);
        // Nothing was typed, so OK returns the width and height first passed, 800 by 600.
        assertEquals(new Size(800, 600), ShadowEditor.dialogAnswers.get(9L));

        LaterRun.fromEngine(() -> editor.showConfirmDialog("Clear the layer?", 10L, null, null));
        // Dismissing without a button press must leave no reply for id 10, unlike pressing Keep
        // for id 8, which answered false.
        editor.dismissActiveDialog();
        LaterRun.idle(10);
        assertNull(editor.getFragmentManager().findFragmentByTag("native_ui_dialog"));
        assertFalse(ShadowEditor.dialogAnswers.containsKey(10L));
    }

    @Test
    public void progressBusyIndicatorAndNotificationsShowAndHide() throws Exception {
        Editor editor = LaterRun.launch(1, null).get();

        LaterRun.fromEngine(() -> editor.showProgressDialog("Merging layers"));
        DialogFragment progress = (DialogFragment) editor.getFragmentManager().findFragmentByTag("progress_fragment_tag");
        assertEquals("Merging layers", ((TextView) progress.getDialog().findViewById(R.id.progress_message)).getText().toString());
        LaterRun.fromEngine(editor::dismissProgressDialog);
        assertNull(editor.getFragmentManager().findFragmentByTag("progress_fragment_tag"));

        LaterRun.fromEngine(editor::showBusyIndicator);
        // The indicator is checked as showing only after idle(100), while the hide below is
        // checked at once.
        LaterRun.idle(100);
        assertTrue(editor.progressDialog.isShowing());
        editor.dismissBusyIndicator();
        assertFalse(editor.progressDialog.isShowing());

        LaterRun.fromEngine(() -> editor.showNotification("Layer merged", Editor.TOAST_SHORT));
        assertEquals("Layer merged", snackText(editor));
        // Lambdas can only capture effectively final locals, so the returned tokens are stored in
        // an array the lambdas can write into.
        Object[] tokens = new Object[2];
        LaterRun.fromEngine(() -> tokens[0] = editor.showNotificationDelayed("Saved", Editor.TOAST_LONG, 500));
        LaterRun.fromEngine(() -> tokens[1] = editor.showNotificationDelayed("Still saving", Editor.TOAST_LONG, 500));
        editor.cancelNotification(tokens[1]);
        // idle(400) stays under the 500 delay, so Layer merged still shows. After idle(2000),
        // Saved shows instead, because the second token was cancelled.
        LaterRun.idle(400);
        assertEquals("Layer merged", snackText(editor));
        LaterRun.idle(2000);
        assertEquals("Saved", snackText(editor));
        // After a further idle(8000) the long snackbar is gone, and snackText finds no view and
        // returns null.
        LaterRun.idle(8000);
        assertNull(snackText(editor));
    }

    private static String snackText(Editor editor) {
        TextView view = editor.findViewById(com.google.android.material.R.id.snackbar_text);
        return view == null ? null : view.getText().toString();
    }

    @Test
    public void propertiesWithTheLocalPrefixStayInTheLocalPreferences() {
        Editor editor = LaterRun.launch(1, null).get();
        // Keys starting with local. go to local_settings.prefs and the others here go to the
        // default preferences, for strings and booleans alike. The checks below confirm that
        // neither store holds the other's keys.
        editor.setProperty("local.brush_size", "12");
        editor.setProperty("canvas_color", "white");
        editor.setProperty("local.mirror", true);
        editor.setProperty("stylus_only", true);

        android.content.SharedPreferences local = editor.getSharedPreferences("local_settings.prefs", Context.MODE_PRIVATE);
        android.content.SharedPreferences app = PreferenceManager.getDefaultSharedPreferences(editor);
        assertEquals("12", local.getString("local.brush_size", null));
        assertEquals("white", app.getString("canvas_color", null));
        assertTrue(local.getBoolean("local.mirror", false));
        assertTrue(app.getBoolean("stylus_only", false));
        assertFalse(local.contains("canvas_color") || app.contains("local.brush_size"));
        assertEquals("12", editor.getProperty("local.brush_size", "1"));
        assertEquals("white", editor.getProperty("canvas_color", "black"));

        // After removal, each getProperty falls back to the default passed: 1 and black.
        editor.removeProperty("local.brush_size");
        editor.removeProperty("canvas_color");
        assertEquals("1", editor.getProperty("local.brush_size", "1"));
        assertEquals("black", editor.getProperty("canvas_color", "black"));
    }
}
