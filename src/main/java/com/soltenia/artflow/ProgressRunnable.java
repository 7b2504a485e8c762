/*
 * Sets the BusyIndicatorView inside the dialog of the fragment tagged "progress_fragment_tag" to a
 * fixed progress value, and does nothing when that fragment or its dialog is absent.
 */
package com.soltenia.artflow;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;

import com.soltenia.artflow.widget.BusyIndicatorView;

public final class ProgressRunnable implements Runnable {

    public final Activity activity;
    public final float progress;

    public ProgressRunnable(Activity activity, float progress) {
        this.activity = activity;
        this.progress = progress;
    }

    @Override
    public void run() {
        FragmentManager fm = activity.getFragmentManager();
        try {
            // Pending transactions are run first so that a fragment added just before can be
            // found; a failure here is ignored and the lookup still runs.
            fm.executePendingTransactions();
        } catch (Throwable ignored) {}
        DialogFragment f = (DialogFragment) fm.findFragmentByTag("progress_fragment_tag");
        if (f != null) {
            // Assumes the fragment under this tag is a UiUtils.BusyMessage.
            Dialog d = ((UiUtils.BusyMessage) f).getDialog();
            if (d != null) {
                BusyIndicatorView busy = d.findViewById(R.id.progress);
                busy.setProgress(progress);
            }
        }
    }

}
