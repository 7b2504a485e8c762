/*
 * Builds an API URL by appending URL-encoded path segments to the shared baseUrl, then adding
 * query parameters one at a time.
 */
package api;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class ApiUrlBuilder {

    public static final String DEFAULT_URL = "https://api.example/v0/";

    /** Set from the setting "cloud_api_url" by cloud.AuthConfig. */
    public static volatile String baseUrl = DEFAULT_URL;

    public final StringBuilder url;

    public boolean hasQuery = false;

    public ApiUrlBuilder(String... resources) {
        url = new StringBuilder(baseUrl);
        for (String resource : resources) {
            try {
                url.append(URLEncoder.encode(resource, "utf-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            url.append("/");
        }
        // Drops the slash after the last segment; with no segments it removes the last character
        // of baseUrl itself.
        url.deleteCharAt(url.length() - 1);
    }

    public final void appendQuery(String queryKey, String queryValue) {
        // Null or empty values add nothing; keys and values are appended unencoded.
        if (queryValue == null || queryValue.isEmpty()) {
            return;
        }
        if (!hasQuery) {
            url.append("?");
            hasQuery = true;
        } else {
            url.append("&");
        }
        url.append(queryKey).append("=").append(queryValue);
    }

}
