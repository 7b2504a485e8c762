/*
 * Receives the result of creating a collection. On success it inserts the new collection after the
 * spinner's position-0 row, refills the adapter and selects the new collection 100 ms later. On
 * failure it reports the error through the dialog's resultCallback and dismisses the dialog.
 */
package app.post;

import android.os.Handler;

import java.util.ArrayList;

import apiresult.ResultCallback;
import cloud.ApiError;
import model.Collection;
import model.Item;

public final class AddItemCallback implements ResultCallback {

    public final DialogHost dialogHolder;

    public AddItemCallback(final DialogHost dialogHolder_) {
        dialogHolder = dialogHolder_;
    }

    @Override
    public final void onResult(final ApiError error, final Item response) {
        final Collection collection = (Collection) response;

        dialogHolder.host.loader.hide();

        // A zero code means success; error is dereferenced here, so it must not be null.
        final boolean success = error.code == 0;
        if (success) {
            final ArrayList<Collection> collections = dialogHolder.host.collections;
            // Index 1 needs at least one element already in the list.
            collections.add(1, collection);
            dialogHolder.host.suggestionAdapter.clear();
            dialogHolder.host.suggestionAdapter.addAll(collections);
            dialogHolder.host.suggestionAdapter.notifyDataSetChanged();

            new Handler().postDelayed(new SelectFirstRunnable(this), 100L);
        } else {
            final ResultCallback listener = dialogHolder.host.resultCallback;
            listener.onResult(error, null);
            dialogHolder.host.dismiss();
        }
    }
}
