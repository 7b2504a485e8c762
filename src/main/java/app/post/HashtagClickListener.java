/*
 * Starts a hashtag in the description field: it focuses the field, asks the input method to show
 * the keyboard, and inserts '#' at the start of the current selection.
 */
package app.post;

import android.view.View;
import android.view.inputmethod.InputMethodManager;

public final class HashtagClickListener implements View.OnClickListener {

    public final PostDialog dialog;

    public HashtagClickListener(final PostDialog dialog_) {
        dialog = dialog_;
    }

    @Override
    public final void onClick(final View view) {
        dialog.descriptionInput.requestFocus();
        // "input_method" is the system service name for InputMethodManager.
        final InputMethodManager inputMethodManager = (InputMethodManager) dialog.getContext().getSystemService("input_method");
        inputMethodManager.showSoftInput(dialog.descriptionInput, 0);
        dialog.descriptionInput.getText().insert(dialog.descriptionInput.getSelectionStart(), "#");
    }
}
