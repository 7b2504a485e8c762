/*
 * Test activity that implements each dialog listener and writes every answer into answers as text
 * such as "positive 11" or "item 2 1", so a test can compare one list. dialog(tag) flushes
 * fragment transactions and the main looper before the lookup, so it can be called right after
 * showWithTag.
 */
package com.soltenia.util;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.soltenia.artflow.R;
import com.soltenia.artflow.util.InputDialogFragment;

import java.util.ArrayList;
import java.util.List;

/** A screen that answers the dialog framework's listeners and records each answer. */
public class DialogHost extends Activity implements AlertDialogFragment.PositiveListener,
        AlertDialogFragment.NegativeListener, AlertDialogFragment.ItemClickListener,
        InputDialogFragment.InputValidator {
    public final List<String> answers = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so it applies to the window and to the dialogs built from
        // this activity.
        setTheme(R.style.Theme_Artflow);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPositive(AlertDialogFragment dialog) {
        // Input dialogs also record their text, e.g. "positive 3 abcdef".
        String text = dialog instanceof InputDialogFragment
                ? " " + ((InputDialogFragment) dialog).getInputText() : "";
        answers.add("positive " + dialog.getDialogId() + text);
    }

    @Override
    public void onNegative(AlertDialogFragment dialog) {
        answers.add("negative " + dialog.getDialogId());
    }

    @Override
    public void onItemClick(AlertDialogFragment dialog, int which) {
        answers.add("item " + dialog.getDialogId() + " " + which);
    }

    @Override
    public boolean isValid(CharSequence input) {
        // Six or more characters pass: "abcde" is rejected and "abcdef" accepted.
        return input.length() >= 6;
    }

    /** Runs the pending work of the main thread and returns the dialog shown under the tag. */
    public AlertDialog dialog(String tag) {
        getFragmentManager().executePendingTransactions();
        shadowOf(getMainLooper()).idle();
        // An unknown tag gives a NullPointerException and a non-dialog fragment a
        // ClassCastException.
        return (AlertDialog) ((DialogFragment) getFragmentManager().findFragmentByTag(tag)).getDialog();
    }
}
