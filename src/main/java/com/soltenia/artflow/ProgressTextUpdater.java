/*
 * Runnable that replaces the text of the busy message dialog shown under the progress fragment
 * tag. It touches views, so it must run on the UI thread.
 */
package com.soltenia.artflow;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.widget.TextView;

/**
 * A helper class used as 'task' to set progress dialog text
 *
 */
public final class ProgressTextUpdater implements Runnable {

    public final Activity activity;
    public final String text;

    public ProgressTextUpdater(Activity activity, String text) {
        this.activity = activity;
        this.text = text;
    }

    @Override
    public final void run() {
        FragmentManager fragmentManager = activity.getFragmentManager();
        // Runs pending transactions first, so a progress fragment committed just before can
        // already be found; failures here are ignored.
        try {
            fragmentManager.executePendingTransactions();
        } catch (Throwable throwable) {
            // just ignore it
        }
        DialogFragment progressFragment = (DialogFragment) fragmentManager.findFragmentByTag("progress_fragment_tag");
        // If the fragment or its dialog is missing, nothing is updated.
        if (null != progressFragment) {
            Dialog dialog = ((UiUtils.BusyMessage) progressFragment).getDialog();
            if (null != dialog) {
                TextView textView = (TextView) dialog.findViewById(R.id.progress_text);
                textView.setText(text);
            }
        }
    }
}
