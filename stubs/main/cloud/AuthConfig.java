// Stand-in for the posting SDK's sign-in configuration (outside code). The API's address comes from
// the setting "cloud_api_url" (default: the address in api.ApiUrlBuilder).
package cloud;

import android.app.Activity;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import api.ApiUrlBuilder;
import app.post.AuthWebDialog;
import auth.AuthSession;

public final class AuthConfig {

    /** The app's side of sign-in: upload() after a saved session, onFailure on an error. */
    public interface Listener {
        void upload();

        void onFailure(ApiError error);
    }

    public final Activity activity;
    public final String clientId;
    public final ArrayList<String> scopes;
    public final Listener listener;
    private final AuthSession session;

    public AuthConfig(Activity activity, List<String> scopes, Listener listener) {
        this.activity = activity;
        this.clientId = activity.getPackageName();
        this.scopes = new ArrayList<>(scopes);
        this.listener = listener;
        this.session = new AuthSession(activity);
        ApiUrlBuilder.baseUrl = PreferenceManager.getDefaultSharedPreferences(activity)
                .getString("cloud_api_url", ApiUrlBuilder.DEFAULT_URL);
    }

    public AuthSession getSession() {
        return session;
    }

    /** Opens the sign-in page; its first blank page loads the authorize URL. */
    public void authorize() {
        AuthWebDialog dialog = new AuthWebDialog(this, listener);
        dialog.webView.loadUrl("about:blank");
    }
}
