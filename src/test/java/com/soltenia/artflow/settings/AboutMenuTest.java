/*
 * Opens the settings activity on the about screen through the "screen" extra and builds its
 * options menu into a RoboMenu. It then drives three menu actions: restore purchases, redeem a
 * code, and send a report. Results that arrive later are checked by searching the window's view
 * tree for the expected snackbar text. Sending a report is checked through the service it starts.
 */
package com.soltenia.artflow.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.appcompat.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.soltenia.artflow.R;
import com.soltenia.artflow.util.InputDialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class AboutMenuTest {
    private SettingsActivity activity;
    private SettingsActivity.SettingsFragment about;
    private Menu menu;

    @Before
    public void openAbout() {
        final Intent intent = new Intent().putExtra("screen", "settings_about");
        activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        about = (SettingsActivity.SettingsFragment) activity.getFragmentManager().findFragmentById(R.id.settings_content_pane);
        // There is no toolbar here, so the menu is filled by calling the fragment's callbacks
        // directly. onPrepareOptionsMenu sets which items are visible.
        menu = new RoboMenu(activity);
        about.onCreateOptionsMenu(menu, activity.getMenuInflater());
        about.onPrepareOptionsMenu(menu);
    }

    /**
     * This is a depth-first search over the view tree. A view matches only if it is a TextView
     * with equal text and isShown is true, meaning it and all its ancestors are visible.
     */
    private static boolean shows(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown()) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    private void waitForSnackbar(int text) throws InterruptedException {
        // The loop polls up to 100 times at 20 ms, draining the main looper. The assertion after
        // it turns a timeout into a test failure.
        for (int i = 0; i < 100 && !shows(activity.getWindow().getDecorView(), activity.getString(text)); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(shows(activity.getWindow().getDecorView(), activity.getString(text)));
    }

    @Test
    public void restorePurchasesSaysNoneWereFound() throws Exception {
        assertTrue(menu.findItem(R.id.menu_restore_purchases).isVisible());
        about.onOptionsItemSelected(menu.findItem(R.id.menu_restore_purchases));
        waitForSnackbar(R.string.restore_not_found);
    }

    @Test
    public void redeemTakesSixToTwelveLettersOrDigitsAndShowsTheRefusal() throws Exception {
        about.onOptionsItemSelected(menu.findItem(R.id.menu_redeem_code));
        activity.getFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog is found among the fragments by its type rather than by a tag.
        final InputDialogFragment dialog = (InputDialogFragment) activity.getFragmentManager().getFragments().stream()
                .filter(f -> f instanceof InputDialogFragment).findFirst().get();
        final EditText input = ((TextInputLayout) dialog.customView.findViewById(R.id.input_edit_text_layout)).getEditText();
        final View ok = ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE);

        // "ab1-2x" is filtered to "12": lowercase letters and the hyphen are dropped and the
        // digits kept. At two characters it is under six, so OK stays disabled.
        input.setText("ab1-2x");
        assertEquals("12", input.getText().toString());
        assertFalse(ok.isEnabled());
        // Thirteen uppercase letters and digits are cut to the first twelve, which is enough to
        // enable OK.
        input.setText("ABC123XYZ0000");
        assertEquals("ABC123XYZ000", input.getText().toString());
        assertTrue(ok.isEnabled());
        ok.performClick();
        // The entered code is refused, and the refusal arrives as a snackbar.
        waitForSnackbar(R.string.redeem_invalid_code);
    }

    @Test
    public void sendReportStartsTheUploader() {
        about.onOptionsItemSelected(menu.findItem(R.id.menu_send_report));
        // Sending a report starts a service rather than an activity. The test checks its class
        // name and the CRASH_TYPE extra.
        final Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals("com.soltenia.er.Uploader", started.getComponent().getClassName());
        assertEquals(2, started.getIntExtra("com.soltenia.er.CRASH_TYPE", 0));
    }
}
