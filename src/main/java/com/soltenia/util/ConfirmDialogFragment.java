/*
 * Confirmation dialog with OK and Cancel captions preset, which can use a custom layout holding
 * the message and a don't-ask-again check box. When the argument flag is set, the builder switches
 * to that layout just before showing. onActivityCreated then fills in the text and restores the
 * box, and onSaveInstanceState stores the box so its state survives recreation.
 */
package com.soltenia.util;

import android.app.Activity;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.soltenia.artflow.R;

public class ConfirmDialogFragment extends AlertDialogFragment {

    private static final String
        ARG_CONFIRM_CUSTOM_WITH_DAA = "arg_confirm_custom_with_daa",
        STATE_CONFIRM_DAA = "state_confirm_daa";

    public static final int DEFAULT = 0;

    @Override
    public final void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        // customView is already set here, because the dialog is built in onCreateDialog before
        // onActivityCreated runs.
        if(args.getBoolean(ARG_CONFIRM_CUSTOM_WITH_DAA)){ // custom view with DAA flag ?
            CheckBox checkBox = (CheckBox) customView.findViewById(R.id.daa);
            if(savedInstanceState != null)
                checkBox.setChecked(savedInstanceState.getBoolean(STATE_CONFIRM_DAA));
            checkBox.setOnCheckedChangeListener(new DisablePositiveButtonListener(this));
            TextView textView = (TextView) customView.findViewById(R.id.confirm_text);
            CharSequence msg = args.getCharSequence(ARG_DIALOG_CONTENT, null);
            textView.setText(msg);
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_CONFIRM_DAA, isDontAskAgainChecked());
    }

    /**
     * Returns false whenever the dialog does not use the check-box layout.
     */
    public final boolean isDontAskAgainChecked(){
        if(getArguments().getBoolean(ARG_CONFIRM_CUSTOM_WITH_DAA))
            return ((Checkable) customView.findViewById(R.id.daa)).isChecked();
        return false;
    }

    public static class ConfirmBuilder extends Builder<ConfirmBuilder> {


        public ConfirmBuilder(Activity activity) {
            super(activity);
            // default button captions
            this.setPositiveText(activity.getString(R.string.dialog_ok));
            this.setNegativeText(activity.getString(R.string.dialog_cancel));
        }

        @Override
        public void showWithTag(String tag) {
            // The layout is chosen only at show time, so it follows the flag no matter when the
            // builder set it.
            if(args.getBoolean(ARG_CONFIRM_CUSTOM_WITH_DAA)) // using custom view with "don't ask again" ?
                setCustomView(R.layout.dialog_confirm);
            super.showWithTag(tag);
        }
    }
}
