// Stand-in for the cloud posting service (a server the app calls), for tests: an HTTP server on
// 127.0.0.1 that signs in (authorize redirect with a token), keeps collections and artworks, and
// answers {code, message, result} with pagination, as api2.JsonParser reads it.
package cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class CloudServer implements AutoCloseable {

    /** One posted artwork: its fields and its image. */
    public static final class Posted {
        public JSONObject fields;
        public byte[] image;
        public String imageType;
    }

    public final int pageSize;
    public final List<JSONObject> collections = new ArrayList<>();
    public final List<Posted> artworks = new ArrayList<>();
    public final List<String> requests = new ArrayList<>();
    public final Set<String> tokens = new HashSet<>();
    private final HttpServer http;

    public CloudServer(int pageSize) throws IOException {
        this.pageSize = pageSize;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Sign-in base address; the API lives under url() + "/v0/". */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public synchronized String issueToken() {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.add(token);
        return token;
    }

    public synchronized JSONObject addCollection(String name) throws JSONException {
        JSONObject c = new JSONObject()
                .put("collectionId", "c" + (collections.size() + 1))
                .put("collectionName", name)
                .put("artworkCount", 0)
                .put("followerCount", 0);
        collections.add(c);
        return c;
    }

    @Override
    public void close() {
        http.stop(0);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        requests.add(ex.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
        Map<String, String> q = params(query);
        byte[] body = ex.getRequestBody().readAllBytes();
        try {
            if (path.equals("/oauth/authorize")) {
                authorize(ex, q);
                return;
            }
            JSONObject answer;
            if (!tokens.contains(q.get("access_token"))) {
                answer = status(3000, "The access token is not valid.");
            } else if (path.equals("/v0/collection") && ex.getRequestMethod().equals("GET")) {
                answer = collectionPage(q.get("after"));
            } else if (path.equals("/v0/collection") && ex.getRequestMethod().equals("POST")) {
                answer = newCollection(new String(body, StandardCharsets.UTF_8));
            } else if (path.equals("/v0/artwork") && ex.getRequestMethod().equals("POST")) {
                answer = newArtwork(ex.getRequestHeaders().getFirst("Content-Type"), body);
            } else {
                answer = status(404, "Not found.");
            }
            send(ex, 200, answer.toString());
        } catch (JSONException | RuntimeException e) {
            send(ex, 500, "{\"code\":1000}");
        }
    }

    private void authorize(HttpExchange ex, Map<String, String> q) throws IOException {
        String location;
        if (!"token".equals(q.get("response_type")) || q.get("redirect_uri") == null) {
            location = url() + "/error?code=3001&message=" + URLEncoder.encode("Bad request", "UTF-8");
        } else {
            location = q.get("redirect_uri") + "#access_token=" + issueToken()
                    + "&expires_in=3600&state=" + q.get("state");
        }
        ex.getResponseHeaders().set("Location", location);
        send(ex, 302, "");
    }

    private JSONObject collectionPage(String after) throws JSONException {
        int from = after == null ? 0 : Integer.parseInt(after);
        int to = Math.min(collections.size(), from + pageSize);
        JSONArray list = new JSONArray();
        for (int i = from; i < to; i++) {
            list.put(collections.get(i));
        }
        JSONObject pagination = new JSONObject()
                .put("after", to < collections.size() ? String.valueOf(to) : JSONObject.NULL);
        return status(0, "OK").put("result",
                new JSONObject().put("collectionList", list).put("pagination", pagination));
    }

    private JSONObject newCollection(String name) throws JSONException {
        if (name.trim().isEmpty() || name.length() > 25) {
            return status(4000, "The collection name is not valid.");
        }
        JSONObject c = addCollection(name);
        return status(0, "OK").put("result", new JSONObject()
                .put("collectionId", c.get("collectionId"))
                .put("collectionName", name));
    }

    private JSONObject newArtwork(String contentType, byte[] body) throws JSONException {
        Posted posted = new Posted();
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split(java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String head = part.substring(0, split);
            String content = part.substring(split + 4, part.length() - 2);
            if (head.contains("name=\"artwork\"")) {
                posted.fields = new JSONObject(new String(
                        content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            } else if (head.contains("name=\"file\"")) {
                posted.image = content.getBytes(StandardCharsets.ISO_8859_1);
                posted.imageType = head.substring(head.indexOf("Content-Type: ") + 14).trim();
            }
        }
        JSONObject f = posted.fields;
        if (f == null || posted.image == null || posted.image.length == 0) {
            return status(4000, "The artwork or its image is missing.");
        }
        if (f.optString("title").length() > 45 || f.optString("description").length() > 500) {
            return status(4000, "The title or description is too long.");
        }
        artworks.add(posted);
        return status(0, "OK").put("result", new JSONObject()
                .put("artworkId", "a" + artworks.size())
                .put("title", f.optString("title"))
                .put("description", f.optString("description"))
                .put("userId", "u1")
                .put("userName", "me")
                .put("origUserId", "u1")
                .put("origArtworkId", "a" + artworks.size())
                .put("favoriteCount", 0)
                .put("collectionId", f.optString("collectionId"))
                .put("imageRatio", 1.0)
                .put("fileUrl", url() + "/files/a" + artworks.size())
                .put("fileType", posted.imageType));
    }

    private static JSONObject status(int code, String message) throws JSONException {
        return new JSONObject().put("code", code).put("message", message);
    }

    private static Map<String, String> params(String query) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return map;
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
