/*
 * Click handler for the cancel button of a CollectionNameDialog; it closes that dialog without
 * creating anything and reaches the post dialog through the name dialog's DialogHost.
 */
package app.post;

import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

public final class CancelButtonListener implements View.OnClickListener {

  public final CollectionNameDialog dialog;

  public CancelButtonListener(final CollectionNameDialog dialog) {
    this.dialog = dialog;
  }

  @Override
  public final void onClick(View v) {
    final CollectionNameDialog nameDialog = dialog;
    // "input_method" is the service name for InputMethodManager, the same as
    // Context.INPUT_METHOD_SERVICE.
    final InputMethodManager inputMethodManager =
        (InputMethodManager) nameDialog.activity.getSystemService("input_method");
    // The keyboard is hidden first. After 100 ms the post dialog is set to pan and RestoreSelectionRunnable
    // is queued for a further 100 ms.
    inputMethodManager.hideSoftInputFromWindow(nameDialog.nameInput.getWindowToken(), 0);
    final Handler handler1 = new Handler();
    handler1.postDelayed(
        new Runnable() {

          @Override
          public final void run() {
            final DialogHost host = dialog.host;
            final PostDialog postDialog = host.host;
            postDialog
                .getWindow()
                .setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            Handler handler = new Handler();
            handler.postDelayed(
                new RestoreSelectionRunnable(host),
                100L
            );
            // Dismissal happens inside the delayed runnable, after pan mode is set, so the name
            // dialog stays open for the first 100 ms.
            dialog.dismiss();
          }
        },
        100L
    );
  }
}
