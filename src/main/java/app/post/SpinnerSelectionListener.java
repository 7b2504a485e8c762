/*
 * Reacts to spinner choices in the post dialog: position 0 opens a dialog for naming a new
 * collection, while any other position is stored as the dialog's selectedPosition.
 */
package app.post;

import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;

import cloud.AuthConfig;

public final class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener {

    public final PostDialog dialog;

    public SpinnerSelectionListener(final PostDialog dialog_) {
        dialog = dialog_;
    }

    @Override
    public final void onItemSelected(final AdapterView<?> adapterView, final View view, final int position, final long id) {

        // Position 0 is not stored, so selectedPosition keeps the last real collection for later
        // restoring.
        if (position == 0) {
            // ADJUST_RESIZE makes the window resize when the keyboard appears.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            final AuthConfig config = dialog.config;
            final DialogHost dialogHolder = dialog.dialogHolder;
            final CollectionNameDialog nameDialog;
            // Reuse the shared dialog unless it belongs to another activity
            synchronized (CollectionNameDialog.class) {
                if (CollectionNameDialog.instance == null || !CollectionNameDialog.instance.activity.equals(config.activity)) {
                    CollectionNameDialog.instance = new CollectionNameDialog(config, dialogHolder);
                }
                nameDialog = CollectionNameDialog.instance;
            }
            // The name field is emptied on every open, including when an existing dialog is
            // reused.
            nameDialog.nameInput.setText(null);

            // A dialog that is already showing is left as it is; otherwise it is shown and
            // ShowKeyboardRunnable runs 100 ms later.
            if (!nameDialog.isShowing()) {
                nameDialog.resizeWindow();
                nameDialog.lockOrientation();
                nameDialog.show();
                new Handler().postDelayed(new ShowKeyboardRunnable(nameDialog), 100L);
            }
        } else {
            dialog.selectedPosition = position;
        }
    }

    @Override
    public final void onNothingSelected(final AdapterView<?> adapterView) {
    }
}
