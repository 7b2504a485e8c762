package app.post;

import android.content.DialogInterface;
import android.os.Handler;
import android.view.WindowManager;

public final class CollectionDialogCancelListener implements DialogInterface.OnCancelListener {

  public final CollectionNameDialog dialog;

  public CollectionDialogCancelListener(final CollectionNameDialog dialog) {
    this.dialog = dialog;
  }

  @Override
  public final void onCancel(final DialogInterface dlgInterface) {
    // Two 100 ms steps: first the post dialog is set to pan for the keyboard, then RestoreSelectionRunnable
    // runs on the host. Cancel has already closed this dialog.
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
          }
        },
      100L
    );
  }
}
