/*
 * Cancel listener for an AuthWebDialog: when that dialog is cancelled, it reports error code 3002
 * with a cancellation message to the dialog's callback through AuthUtils.reportError.
 */
package app.post;

import android.content.DialogInterface;

import auth.AuthUtils;

public final class AuthCancelListener implements DialogInterface.OnCancelListener {

  public final AuthWebDialog dialog;

  public AuthCancelListener(final AuthWebDialog dialog) {
    this.dialog = dialog;
  }

  @Override
  public final void onCancel(final DialogInterface dlgInterface) {
    final AuthWebDialog authDialog = dialog;
    AuthUtils.reportError(3002, authDialog.callback, "The authentication is canceled.");
  }
}
