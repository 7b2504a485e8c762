// Stand-in for the posting SDK's saved sign-in (outside code): the access token and its expiry,
// kept in the app's preferences.
package auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;

public final class AuthSession {

    private final SharedPreferences prefs;
    public String clientId;
    public ArrayList<String> scopes;
    public String accessToken;
    public long expiresAt;

    public AuthSession(Context context) {
        prefs = context.getSharedPreferences("cloud_session", Context.MODE_PRIVATE);
        clientId = prefs.getString("client_id", null);
        accessToken = prefs.getString("access_token", null);
        expiresAt = prefs.getLong("expires_at", 0L);
        scopes = new ArrayList<>();
        String s = prefs.getString("scopes", "");
        for (String scope : s.split(" ")) {
            if (!scope.isEmpty()) {
                scopes.add(scope);
            }
        }
    }

    public synchronized boolean isValid() {
        return accessToken != null && System.currentTimeMillis() < expiresAt;
    }

    /** expiresAt is an absolute time in ms. */
    public synchronized void save(String clientId, ArrayList<String> scopes, String token, long expiresAt) {
        this.clientId = clientId;
        this.scopes = new ArrayList<>(scopes);
        this.accessToken = token;
        this.expiresAt = expiresAt;
        prefs.edit()
                .putString("client_id", clientId)
                .putString("scopes", TextUtils.join(" ", this.scopes))
                .putString("access_token", token)
                .putLong("expires_at", expiresAt)
                .apply();
    }
}
