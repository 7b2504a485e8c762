/*
 * Turns the form into an upload. onClick copies the title, description, chosen collection and
 * share flag into an Artwork and validates them. If the session is valid it starts a POST to the
 * artwork endpoint with the access token and the image; otherwise it hands a 3000 error to an
 * ApiRequestThread. Both paths end in ResponseListener, which hides the loader, dismisses the
 * dialog and passes the result on through CallbackRunnable.
 */
package app.post;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.view.View;

import apiresult.ResultCallback;
import auth.AuthSession;
import cloud.ApiError;
import cloud.AuthConfig;
import model.Artwork;
import model.Item;
import api.ApiRequestThread;
import api.ApiUrlBuilder;
import api2.ResponseType;
import util.HttpMethod;
import util.Validator;

public final class PostClickListener implements View.OnClickListener {

    public final PostDialog dialog;

    public PostClickListener(final PostDialog dialog_) {
        dialog = dialog_;
    }

    final class ResponseListener implements ResultCallback {

        final PostClickListener listener;

        ResponseListener(final PostClickListener listener_) {
            listener = listener_;
        }

        @Override
        public final void onResult(final ApiError error, final Item item) {
            final Artwork post = (Artwork) item;

            // The posted CallbackRunnable runs on a later turn of the current thread's looper, so
            // the loader is hidden and the dialog dismissed before the dialog's resultCallback
            // sees the result.
            new Handler().post(new CallbackRunnable(this, error, post));

            listener.dialog.loader.hide();
            listener.dialog.dismiss();
        }
    }

    @Override
    public final void onClick(final View view) {

        final Artwork post = new Artwork();

        final String title = dialog.titleInput.getText().toString();
        // These limits equal the LengthFilter sizes on the two inputs in PostDialog.
        Validator.checkMaxLength(45, title, "title");
        post.title = title;
        final String description = dialog.descriptionInput.getText().toString();
        Validator.checkMaxLength(500, description, "description");
        post.description = description;
        // Spinner positions are indexes into dialog.collections because the adapter was filled
        // from that list.
        post.collectionId = dialog.collections.get(dialog.spinner.getSelectedItemPosition()).collectionId;
        // The tag is the Boolean share flag that ToggleClickListener flips; it starts as true.
        post.allowShare = (Boolean) dialog.toggleView.getTag();

        final AuthConfig config = dialog.config;
        final Uri imageUri = dialog.imageUri;
        final ResultCallback responseListener = new ResponseListener(this);
        Validator.checkNotNull("penupClient", config);
        Validator.checkNotNull("imageUri", imageUri);
        Validator.checkImageUri(imageUri);
        final boolean signedIn = config.getSession().isValid();
        final Activity context = config.activity;
        if (signedIn) {
            final ApiUrlBuilder urlBuilder = new ApiUrlBuilder(new String[]{"artwork"});
            final AuthSession authSession = config.getSession();
            final String accessToken;
            synchronized (authSession) {
                accessToken = authSession.accessToken;
            }
            urlBuilder.appendQuery("access_token", accessToken);
            final String endpoint = urlBuilder.url.toString();
            final ApiRequestThread request = new ApiRequestThread();
            request.error = null;
            request.context = context;
            request.endpoint = endpoint;
            request.requestBody = post;
            request.thumbnailUri = imageUri;
            request.httpMethod = HttpMethod.POST;
            request.responseType = ResponseType.ARTWORK;
            request.callback = responseListener;
            request.handler = new Handler();
            request.start();
        } else {
            ApiError error = new ApiError(3000, "The authentication is required.");
            new ApiRequestThread(context, error, ResponseType.ARTWORK, responseListener).start();
        }

        // The loader is shown after the request starts, and ResponseListener hides it.
        dialog.loader.show(false);
    }
}
