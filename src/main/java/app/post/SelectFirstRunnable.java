/*
 * Selects spinner position 1, where AddItemCallback inserted the newly created collection.
 */
package app.post;

public final class SelectFirstRunnable implements Runnable {

    public final AddItemCallback callback;

    public SelectFirstRunnable(final AddItemCallback callback_) {
        callback = callback_;
    }

    @Override
    public final void run() {

        callback.dialogHolder.host.spinner.setSelection(1);

    }
}
