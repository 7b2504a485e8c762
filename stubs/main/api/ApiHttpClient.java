// Stand-in for the posting SDK's HTTP client (outside code): plain HttpURLConnection requests that
// return the body of the server's answer.
package api;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import model.Artwork;

import org.json.JSONException;
import org.json.JSONObject;

public final class ApiHttpClient {

    static final int TIMEOUT_MS = 15000;

    public static String getDeviceId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("cloud_session", Context.MODE_PRIVATE);
        String id = prefs.getString("device_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("device_id", id).apply();
        }
        return id;
    }

    public static String requestGet(String url, String uuid) throws IOException {
        HttpURLConnection con = open(url, uuid);
        con.setRequestMethod("GET");
        return read(con);
    }

    /** The payload is the request body (UTF-8 text). */
    public static String requestPost(String url, String payload, String uuid) throws IOException {
        HttpURLConnection con = open(url, uuid);
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
        try (OutputStream out = con.getOutputStream()) {
            out.write(payload.getBytes(StandardCharsets.UTF_8));
        }
        return read(con);
    }

    /** Multipart: part "artwork" holds the fields as JSON, part "file" the image. */
    public static String requestPostWithFile(String url, Artwork artwork, Uri image, String uuid)
            throws IOException, JSONException {
        JSONObject fields = new JSONObject();
        fields.put("title", artwork.title);
        fields.put("description", artwork.description);
        fields.put("collectionId", artwork.collectionId);
        fields.put("allowShare", artwork.allowShare);
        File file = new File(image.getPath());
        byte[] data = copy(new FileInputStream(file));
        // Validator.checkImageUri let only PNG (0x89 'P' 'N' 'G') and JPEG through.
        String type = data.length > 0 && data[0] == (byte) 0x89 ? "image/png" : "image/jpeg";
        String boundary = "----" + UUID.randomUUID();
        HttpURLConnection con = open(url, uuid);
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (OutputStream out = con.getOutputStream()) {
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"artwork\"\r\n"
                    + "Content-Type: application/json; charset=utf-8\r\n\r\n" + fields + "\r\n")
                    .getBytes(StandardCharsets.UTF_8));
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
                    + file.getName() + "\"\r\nContent-Type: " + type + "\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8));
            out.write(data);
            out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        }
        return read(con);
    }

    static HttpURLConnection open(String url, String uuid) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setConnectTimeout(TIMEOUT_MS);
        con.setReadTimeout(TIMEOUT_MS);
        con.setRequestProperty("X-Device-Id", uuid);
        return con;
    }

    static String read(HttpURLConnection con) throws IOException {
        try {
            InputStream in = con.getResponseCode() >= 400 ? con.getErrorStream() : con.getInputStream();
            if (in == null) {
                throw new IOException("HTTP " + con.getResponseCode());
            }
            return new String(copy(in), "UTF-8");
        } finally {
            con.disconnect();
        }
    }

    static byte[] copy(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
