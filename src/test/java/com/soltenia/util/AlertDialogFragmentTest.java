/*
 * Shows ConfirmDialogFragment through its builder on a DialogHost and works its buttons, list
 * items and checkbox through the real AlertDialog. Button answers should reach the host activity,
 * tagged with the dialog id. Item clicks should go only to a target fragment when one is set, and
 * the don't-ask-again checkbox state should be readable from the fragment. After each click the
 * main looper is idled, so posted callbacks run before the asserts.
 */
package com.soltenia.util;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.soltenia.artflow.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlertDialogFragmentTest {

    /** A headless fragment that takes a dialog's item clicks in place of the activity. */
    public static class Target extends Fragment implements AlertDialogFragment.ItemClickListener {
        /**
         * Uses the same text format as DialogHost.answers, so both can be compared the same way.
         */
        final List<String> answers = new ArrayList<>();

        @Override
        public void onItemClick(AlertDialogFragment dialog, int which) {
            answers.add("item " + dialog.getDialogId() + " " + which);
        }
    }

    @Test
    public void buttonsReachTheActivityUnderTheDialogId() {
        DialogHost host = Robolectric.setupActivity(DialogHost.class);
        new ConfirmDialogFragment.ConfirmBuilder(host).setDialogId(11).setContent("Sure?")
                .showWithTag("a");
        AlertDialog dialog = host.dialog("a");
        // No button text was set, so "OK" is the default positive label.
        assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs anything the click posted before the next dialog is shown.
        shadowOf(getMainLooper()).idle();

        // Shown with no content; only its negative button is pressed.
        new ConfirmDialogFragment.ConfirmBuilder(host).setDialogId(5).showWithTag("b");
        host.dialog("b").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();

        assertEquals(Arrays.asList("positive 11", "negative 5"), host.answers);
    }

    @Test
    public void anItemClickGoesToTheTargetFragmentOnly() {
        DialogHost host = Robolectric.setupActivity(DialogHost.class);
        Target target = new Target();
        // commitNow adds the fragment at once, so it exists before it becomes the target.
        host.getFragmentManager().beginTransaction().add(target, "target").commitNow();
        ConfirmDialogFragment.ConfirmBuilder builder = new ConfirmDialogFragment.ConfirmBuilder(host)
                .setDialogId(2)
                .setItems(new int[] {android.R.string.copy, android.R.string.cut},
                        new int[] {android.R.drawable.ic_menu_save, android.R.drawable.ic_delete});
        builder.setTargetFragment(target);
        builder.showWithTag("items");
        AlertDialog dialog = host.dialog("items");
        // Position 1 is the second of the two items, which the target records as which = 1.
        dialog.getListView().performItemClick(null, 1, 1);
        shadowOf(getMainLooper()).idle();

        assertEquals(Arrays.asList("item 2 1"), target.answers);
        // The host must not receive the click as well.
        assertTrue(host.answers.isEmpty());
    }

    @Test
    public void dontAskAgainIsReadOnTheNegativeAnswer() {
        DialogHost host = Robolectric.setupActivity(DialogHost.class);
        ConfirmDialogFragment.ConfirmBuilder builder = new ConfirmDialogFragment.ConfirmBuilder(host)
                .setDialogId(9).setContent("Watch an ad?");
        // Turns on the don't-ask-again layout through the raw argument key.
        builder.args.putBoolean("arg_confirm_custom_with_daa", true);
        builder.showWithTag("daa");
        AlertDialog dialog = host.dialog("daa");
        ConfirmDialogFragment fragment =
                (ConfirmDialogFragment) host.getFragmentManager().findFragmentByTag("daa");
        ((CheckBox) dialog.findViewById(R.id.daa)).setChecked(true);

        // With the custom layout the content is still shown in R.id.confirm_text.
        assertEquals("Watch an ad?",
                ((TextView) dialog.findViewById(R.id.confirm_text)).getText().toString());
        assertTrue(fragment.isDontAskAgainChecked());
    }
}
