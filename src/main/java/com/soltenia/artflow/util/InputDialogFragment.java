/*
 * Shows an alert dialog with one text field whose initial text, hint, IME options, input type,
 * allowed characters, maximum length and content message come from the fragment arguments. When
 * the host activity implements InputValidator it decides validity; otherwise any non-empty text
 * counts as valid. Validation runs when the dialog starts and after each text change. It sets the
 * field's error message and enables the positive button only for valid input. Pressing the Go
 * action on valid input notifies the positive listeners and dismisses the dialog, and the typed
 * text is saved and restored across recreation.
 */
package com.soltenia.artflow.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.soltenia.artflow.R;
import com.soltenia.util.AlertDialogFragment;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Arrays;

import com.google.android.material.internal.TextWatcherAdapter;

public class InputDialogFragment extends AlertDialogFragment {
    /**
     * Implemented by the host activity to judge input; the fragment finds it with an instanceof
     * check rather than through registration.
     */
    public interface InputValidator {
        boolean isValid(CharSequence input);
    }

    public static final int ZERO_VALUE = 0;

    @Override
    public final boolean isImageSizeDialog() {
        return true;
    }

    /**
     * Reads the current text of the edit field nested in the text input layout of the custom view.
     */
    public final String getInputText() {
        EditText editText = ((TextInputLayout) customView.findViewById(R.id.input_edit_text_layout)).getEditText();
        return editText.getText().toString();
    }

    /**
     * Empty or null input is always invalid; otherwise the host activity decides if it is an
     * InputValidator, else any non-empty text passes, e.g. "abc" with a plain activity returns
     * true.
     */
    public final boolean validateInput(CharSequence input) {
        if (TextUtils.isEmpty(input))
            return false;
        if (getActivity() instanceof InputValidator) {
            InputValidator validator = (InputValidator) getActivity();
            return validator.isValid(input);
        } else {
            return true;
        }
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final Bundle args = getArguments();
        View view = customView;
        final TextInputLayout inputLayout = (TextInputLayout) view.findViewById(R.id.input_edit_text_layout);
        final TextView editText = inputLayout.getEditText();
        editText.setSelectAllOnFocus(true);

        // apply arguments to views
        editText.setText(args.getCharSequence("arg_input_dialog_text", ""));
        inputLayout.setHint(args.getCharSequence("arg_input_dialog_hint", ""));
        inputLayout.setHintAnimationEnabled(true);
        // Error display defaults to on exactly when the activity is an InputValidator, unless the
        // arguments set it explicitly.
        boolean hasErrorMessages = getActivity() instanceof InputValidator;
        inputLayout.setErrorEnabled(args.getBoolean("arg_input_dialog_error_enabled", hasErrorMessages));
        // The containsKey guards keep the view's own IME options and input type when no argument
        // was given, so the getInt fallbacks only matter if the stored value has another type.
        if (args.containsKey("arg_input_dialog_ime_options")) {
            int imeOptions = args.getInt("arg_input_dialog_ime_options", editText.getImeOptions());
            editText.setImeOptions(imeOptions);
        }
        if (args.containsKey("arg_input_dialog_input_type")) {
            int inputType = args.getInt("arg_input_dialog_input_type", editText.getInputType());
            editText.setInputType(inputType);
        }
        // The filter is appended to the view's existing filters rather than replacing them, so
        // filters already set keep working; a null or empty string adds no filter.
        if (args.containsKey("arg_input_dialog_allowed_chars")) {
            String allowedChars = args.getString("arg_input_dialog_allowed_chars");
            if (!TextUtils.isEmpty(allowedChars)) {
                InputFilter allowedFilter = new AllowedCharsFilter(allowedChars);
                ArrayList<InputFilter> filtersList = new ArrayList<>(Arrays.asList(editText.getFilters()));
                filtersList.add(allowedFilter);
                InputFilter[] filters = filtersList.toArray(new InputFilter[0]);
                editText.setFilters(filters);
            }
        }
        // Added after the allowed-chars filter, so both apply in order, e.g. max length 4 with
        // allowed digits turns pasted "12a345" into "12345" and then "1234".
        if (args.containsKey("arg_input_dialog_max_length")) {
            InputFilter.LengthFilter maxLengthFilter = new InputFilter.LengthFilter(args.getInt("arg_input_dialog_max_length"));
            ArrayList<InputFilter> filtersList = new ArrayList<>(Arrays.asList(editText.getFilters()));
            filtersList.add(maxLengthFilter);
            InputFilter[] filters = filtersList.toArray(new InputFilter[0]);
            editText.setFilters(filters);
        }
        // The optional message is hidden entirely when missing or empty, so it takes no space in
        // the layout.
        CharSequence content = args.getCharSequence("arg_dialog_content", null);
        if (TextUtils.isEmpty(content))
            view.findViewById(R.id.dialog_content).setVisibility(View.GONE);
        else {
            TextView textView = view.findViewById(R.id.dialog_content);
            textView.setVisibility(View.VISIBLE);
            textView.setText(content);
        }

        // restore state if possible
        if (null != savedInstanceState) {
            // Saved text overrides the argument text, but empty saved text leaves the argument's
            // initial text in place.
            CharSequence inputDialogInput = savedInstanceState.getCharSequence("state_input_dialog_input");
            if (!TextUtils.isEmpty(inputDialogInput))
                editText.setText(inputDialogInput);
        }

        // Registered after the setText calls above, so those do not trigger it; onStart performs
        // the first validation instead.
        editText.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable editable) {
                boolean valid = validateInput(editable);
                if (valid) {
                    inputLayout.setError(null);
                } else {
                    inputLayout.setError(args.getCharSequence("arg_input_dialog_error_message", ""));
                }
                // Disabling the positive button keeps invalid text from being confirmed by a
                // button press.
                AlertDialog alertDialog = (AlertDialog) getDialog();
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(valid);
            }
        });

        // IME
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // Only the Go action with valid input confirms; other actions or invalid text
                // return false so the default editor handling runs.
                if (EditorInfo.IME_ACTION_GO == actionId  &&  validateInput(textView.getText())) {
                    // Mirrors a positive button press by calling every registered PositiveListener
                    // with this fragment before dismissing.
                    for (Object dialogListener : getDialogListeners()) {
                        if (dialogListener instanceof PositiveListener) {
                            ((PositiveListener)dialogListener).onPositive(InputDialogFragment.this);
                        }
                    }
                    // dismissAllowingStateLoss avoids the exception a plain dismiss throws once
                    // the activity state has been saved.
                    dismissAllowingStateLoss();
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // Saves the current text so onActivityCreated can restore it after recreation.
        super.onSaveInstanceState(outState);
        TextInputLayout inputLayout = (TextInputLayout) customView.findViewById(R.id.input_edit_text_layout);
        EditText editText = inputLayout.getEditText();
        outState.putCharSequence("state_input_dialog_input", editText.getText());
    }

    @Override
    public final void onStart() {
        super.onStart();
        TextInputLayout inputLayout = customView.findViewById(R.id.input_edit_text_layout);
        EditText editText = inputLayout.getEditText();
        CharSequence input = editText.getText();
        // Unlike the text watcher, empty input shows no error here, so a freshly opened empty
        // dialog is not flagged but still has its positive button disabled.
        boolean valid = validateInput(input);
        if (valid) {
            inputLayout.setError(null);
        } else if (TextUtils.isEmpty(input)) {
            inputLayout.setError(null);
        } else {
            inputLayout.setError(getArguments().getCharSequence("arg_input_dialog_error_message", ""));
        }
        AlertDialog alertDialog = (AlertDialog) getDialog();
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(valid);

        // Forces the soft keyboard open for typing and keeps the window from resizing or panning
        // for it.
        getDialog().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    }

    /**
     * Preconfigures the dialog theme, the layout holding the text input field, and OK and Cancel
     * button labels.
     */
    public static final class InputDialogBuilder extends AlertDialogFragment.Builder<InputDialogBuilder> {
        public InputDialogBuilder(Activity activity) {
            super(activity);
            setTheme(R.style.Theme_Dialog);
            setCustomView(R.layout.dialog_input);
            setPositiveTextRes(R.string.dialog_ok);
            setNegativeTextRes(R.string.dialog_cancel);
        }
    }
}
