/*
 * Shows an input dialog through a dialog host activity and checks its filtering. The builder is
 * set up with allowed characters, a maximum length and a Go IME action. Text typed into the field
 * is filtered and cut to length. The positive button and the Go action only answer the host when
 * the input is valid.
 */
package com.soltenia.artflow.util;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;
import com.soltenia.artflow.R;
import com.soltenia.util.DialogHost;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The redeem-code dialog's rules: 6 to 12 characters of 0-9 and A-Z. */
@RunWith(RobolectricTestRunner.class)
public class InputDialogFragmentTest {

    @Test
    public void keepsAllowedCharsUpToTheMaximumAndSubmitsOnlyValidInput() {
        DialogHost host = Robolectric.setupActivity(DialogHost.class);
        // The dialog id reappears in the host's recorded answer.
        InputDialogFragment.InputDialogBuilder builder =
                new InputDialogFragment.InputDialogBuilder(host).setDialogId(1);
        // The keys are the argument names the fragment reads; the allowed set has digits and
        // upper-case letters only.
        builder.args.putString("arg_input_dialog_allowed_chars", "0123456789QWERTYUIOPASDFGHJKLZXCVBNM");
        builder.args.putInt("arg_input_dialog_max_length", 12);
        builder.args.putInt("arg_input_dialog_ime_options", EditorInfo.IME_ACTION_GO);
        builder.showWithTag("input");
        AlertDialog dialog = host.dialog("input");
        EditText edit = ((TextInputLayout) dialog.findViewById(R.id.input_edit_text_layout)).getEditText();
        Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);

        // "ab-12CD" keeps only "12CD": lower-case letters and the dash are not in the set and are
        // dropped, not converted.
        edit.setText("ab-12CD");
        assertEquals("12CD", edit.getText().toString());
        // Four characters is below the minimum, so the positive button stays disabled.
        assertFalse(ok.isEnabled());
        // The Go action is checked apart from the button; on invalid input it must send nothing to
        // the host.
        edit.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertTrue(host.answers.isEmpty());

        // Sixteen allowed characters are cut to the first twelve.
        edit.setText("ABCDEF1234567890");
        assertEquals("ABCDEF123456", edit.getText().toString());
        assertTrue(ok.isEnabled());
        edit.onEditorAction(EditorInfo.IME_ACTION_GO);
        // The answer reaches the host through the main looper, so it is idled before the list is
        // read.
        shadowOf(getMainLooper()).idle();
        // The host records each answer as the button, the dialog id and the text, separated by
        // spaces.
        assertEquals(Arrays.asList("positive 1 ABCDEF123456"), host.answers);
    }
}
