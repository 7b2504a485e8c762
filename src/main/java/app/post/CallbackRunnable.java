/*
 * Delivers a post request's error and artwork to the post dialog's resultCallback, reached through
 * ResponseListener and its PostClickListener; ResponseListener posts it to a Handler so it runs
 * later.
 */
package app.post;

import apiresult.ResultCallback;
import cloud.ApiError;
import model.Artwork;

public final class CallbackRunnable implements Runnable {

    public final PostClickListener.ResponseListener owner;

    public final ApiError error;

    public final Artwork post;

    public CallbackRunnable(final PostClickListener.ResponseListener owner_, final ApiError error_, final Artwork post_) {
        owner = owner_;
        error = error_;
        post = post_;
    }

    @Override
    public final void run() {
        final ResultCallback callback = owner.listener.dialog.resultCallback;
        callback.onResult(error, post);
    }
}
