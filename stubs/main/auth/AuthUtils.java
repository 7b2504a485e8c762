// Stand-in for the posting SDK's sign-in helpers (outside code).
package auth;

import cloud.ApiError;
import cloud.AuthConfig;

public final class AuthUtils {

    public static void reportError(int code, AuthConfig.Listener callback, String message) {
        callback.onFailure(new ApiError(code, message));
    }

    /** Appends "key=value&"; the caller removes the last '&'. */
    public static void addParam(StringBuilder url, String key, String value) {
        url.append(key).append('=').append(value).append('&');
    }
}
