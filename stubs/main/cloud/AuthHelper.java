// Stand-in for the posting SDK's post entry (outside code): opens the post dialog for one image and
// starts loading the user's collections; the dialog shows once the last page is in.
package cloud;

import android.net.Uri;

import com.soltenia.artflow.R;

import api.ApiUrlBuilder;
import app.post.PostDialog;
import auth.AuthSession;
import client.CollectionLoader;
import model.Collection;

public final class AuthHelper {

    public static void request(AuthConfig config, Uri imageUri, ResultCallback callback) {
        AuthSession session = config.getSession();
        if (!session.isValid()) {
            callback.onResponse(new ApiError(3000, "The authentication is required."), null);
            return;
        }
        PostDialog dialog = new PostDialog(config);
        dialog.imageUri = imageUri;
        dialog.resultCallback = callback;
        // Entry 0 of the spinner makes a new collection.
        Collection create = new Collection();
        create.collectionName = config.activity.getString(R.string.create_a_new_collection);
        dialog.collections.add(create);
        dialog.loader.setVisible(true);
        ApiUrlBuilder url = new ApiUrlBuilder("collection");
        synchronized (session) {
            url.appendQuery("access_token", session.accessToken);
        }
        CollectionLoader.load(config, url.url.toString(), dialog.collectionListCallback);
    }
}
