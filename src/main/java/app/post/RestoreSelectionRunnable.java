/*
 * Moves the post dialog's spinner back to selectedPosition, the last collection picked other than
 * position 0.
 */
package app.post;

public final class RestoreSelectionRunnable implements Runnable {

    public final DialogHost dialogHolder;

    public RestoreSelectionRunnable(final DialogHost dialogHolder_) {
        dialogHolder = dialogHolder_;
    }

    @Override
    public final void run() {
        dialogHolder.host.spinner.setSelection(dialogHolder.host.selectedPosition);
    }
}
