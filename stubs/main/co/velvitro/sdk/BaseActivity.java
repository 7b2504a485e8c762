// Stand-in for the print shop SDK's (co.velvitro) base activity: id lookup by name, screen and
// event tracking to the log, and a progress dialog.
package co.velvitro.sdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.util.Log;

public class BaseActivity extends Activity {
    private ProgressDialog progress;

    public int idOf(String name) {
        return getResources().getIdentifier(name, "id", getPackageName());
    }

    public void trackScreen(String screen) {
        Log.i("Velvitro", "screen " + screen);
    }

    public void trackEvent(String category, String action, String label) {
        Log.i("Velvitro", "event " + category + "/" + action + "/" + label);
    }

    public void showProgress() {
        if (progress == null) {
            progress = new ProgressDialog(this);
            progress.setMessage("Please wait...");
            progress.setCancelable(false);
        }
        progress.show();
    }

    public void hideProgress() {
        if (progress != null) {
            progress.dismiss();
        }
    }

    /** The cloth images of the thumbnail are ready: the loading indicator goes. */
    public void prepareThumbnail() {
        hideProgress();
    }
}
