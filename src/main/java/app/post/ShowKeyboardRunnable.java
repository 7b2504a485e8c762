/*
 * Runnable that focuses the name field of a CollectionNameDialog and asks the input method to show
 * the keyboard for it. Focus is requested first because showSoftInput acts on the focused view,
 * and SHOW_IMPLICIT marks the request as not explicitly made by the user.
 */
package app.post;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public final class ShowKeyboardRunnable implements Runnable {

  public final CollectionNameDialog dialog;

  public ShowKeyboardRunnable(final CollectionNameDialog dialog) {
    this.dialog = dialog;
  }

  @Override
  public final void run() {
    final CollectionNameDialog nameDialog = dialog;
    final EditText input = nameDialog.nameInput;
    input.requestFocus();
    final InputMethodManager inputMethodManager =
        (InputMethodManager) nameDialog
            .activity
            .getSystemService(
                Context.INPUT_METHOD_SERVICE
            );
    inputMethodManager.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
  }
}
