// Stand-in for the posting SDK's busy indicator (outside code): a spinner dialog over the activity.
package common;

import android.app.Activity;
import android.app.ProgressDialog;

public final class LoadingIndicator {

    public final Activity activity;
    private ProgressDialog dialog;

    public LoadingIndicator(Activity activity) {
        this.activity = activity;
    }

    public void setVisible(boolean visible) {
        if (visible) {
            show(false);
        } else {
            hide();
        }
    }

    public void show(boolean cancelable) {
        if (activity.isFinishing()) {
            return;
        }
        if (dialog == null) {
            dialog = new ProgressDialog(activity);
        }
        dialog.setCancelable(cancelable);
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    public void hide() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }
}
