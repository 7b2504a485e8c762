package com.soltenia.artflow.gallery;

/**
 * Passes the request code and arguments of the given task back to the activity.
 */
public final class ActivityDispatchTask implements Runnable {

    public final GalleryActivity.SaveAsTask pendingCall;

    public final GalleryActivity activity;

    public ActivityDispatchTask(GalleryActivity.SaveAsTask pendingCall, GalleryActivity activity) {
        this.pendingCall = pendingCall;
        this.activity = activity;
    }

    @Override
    public void run() {
        // This retries the same action with the request code and args kept in the pending call.
        activity.retryPendingAction(pendingCall.requestCode, pendingCall.args);
    }
}
