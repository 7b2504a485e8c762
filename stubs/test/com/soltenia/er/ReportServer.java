// Stand-in for the crash report server that Uploader posts to (https://crash-reports.example/upload.php):
// an HTTP server on 127.0.0.1 that takes multipart/form-data POSTs at /upload.php, parses them
// and keeps each report. Point the app at it with the setting "er_upload_url" = url().
package com.soltenia.er;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs an HTTP server on a free loopback port whose /upload.php handler reads each request, parses
 * POST bodies as multipart/form-data and appends each well-formed report to reports, answering
 * 200, or 400 for anything else; url() gives the address to post to and close() stops the server.
 */
public final class ReportServer implements Closeable {
    /** One received report: the bytes of each part by name, and the file name of file parts. */
    public static final class Report {
        public final Map<String, byte[]> parts = new LinkedHashMap<>();
        public final Map<String, String> fileNames = new LinkedHashMap<>();

        public String field(String name) {
            byte[] b = parts.get(name);
            return b == null ? null : new String(b, StandardCharsets.UTF_8);
        }
    }

    public final List<Report> reports = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer server;

    public ReportServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/upload.php", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/upload.php";
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Report report = "POST".equals(exchange.getRequestMethod()) ? parse(body, type) : null;
        if (report != null) {
            reports.add(report);
        }
        exchange.sendResponseHeaders(report != null ? 200 : 400, -1);
        exchange.close();
    }

    /** Splits a multipart/form-data body at its boundary; null when it is not well formed. */
    static Report parse(byte[] body, String contentType) {
        Matcher m = Pattern.compile("^multipart/form-data;\\s*boundary=\"?([^\";]+)")
                .matcher(contentType == null ? "" : contentType);
        if (!m.find()) {
            return null;
        }
        byte[] delimiter = ("\r\n--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headersEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        Report report = new Report();
        // The first boundary has no CRLF before it.
        int pos = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
        // A preamble before the first boundary, which multipart bodies may carry, makes the whole
        // body rejected here.
        if (pos != 0) {
            return null;
        }
        pos += delimiter.length - 2;
        while (true) {
            if (startsWith(body, pos, "--")) {
                return report;
            }
            if (!startsWith(body, pos, "\r\n")) {
                return null;
            }
            int headerEnd = indexOf(body, headersEnd, pos);
            if (headerEnd < 0) {
                return null;
            }
            int end = indexOf(body, delimiter, headerEnd + 4);
            if (end < 0) {
                return null;
            }
            String headers = new String(body, pos + 2, headerEnd - pos - 2, StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("(?i)content-disposition: form-data; name=\"([^\"]*)\"(; filename=\"([^\"]*)\")?")
                    .matcher(headers);
            if (!name.find()) {
                return null;
            }
            report.parts.put(name.group(1), Arrays.copyOfRange(body, headerEnd + 4, end));
            if (name.group(3) != null) {
                report.fileNames.put(name.group(1), name.group(3));
            }
            pos = end + delimiter.length;
        }
    }

    private static boolean startsWith(byte[] body, int pos, String text) {
        return pos + text.length() <= body.length
                && new String(body, pos, text.length(), StandardCharsets.ISO_8859_1).equals(text);
    }

    private static int indexOf(byte[] body, byte[] part, int from) {
        outer:
        for (int i = from; i + part.length <= body.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (body[i + j] != part[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
