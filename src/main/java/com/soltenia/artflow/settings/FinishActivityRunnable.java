/*
 * Runnable that, when run, closes the calibration activity reached through the given done handler;
 * it keeps no other state.
 */
package com.soltenia.artflow.settings;

/**
 * Finishes the calibration activity.
 */
public class FinishActivityRunnable implements Runnable {
    public final CalibrationActivityDoneHandler activity;

    public FinishActivityRunnable(CalibrationActivityDoneHandler activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.calibrationActivity.finish();
    }

}
