/*
 * Streams a multipart/form-data POST body into an HttpURLConnection. The constructor configures
 * the request and opens its output stream, addFormField and addFilePart each write one part opened
 * by the boundary delimiter, and close writes the final delimiter and closes the stream. Calls
 * must go constructor, any number of parts, then close, and every byte reaches the connection's
 * stream through the write overrides.
 */
package net.syvevex;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

public final class MultipartWriter extends OutputStream {
  public final String boundary;
  public final OutputStream out;

  public MultipartWriter(@NonNull HttpURLConnection connection) throws IOException {
    // The boundary is the hexadecimal form of System.nanoTime, so a reading of 255 would give ff.
    boundary = Long.toHexString(System.nanoTime());

    // Method, flags and the Content-Type header are set before getOutputStream, which connects,
    // because HttpURLConnection rejects these settings once connected.
    connection.setRequestMethod("POST");
    connection.setDoOutput(true);
    connection.setDoInput(true);
    connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

    out = connection.getOutputStream();
  }

  public void writeAscii(@Nullable String text) throws IOException {
    if (null != text) {
      // Text goes out as UTF-8. Null text writes nothing.
      write(text.getBytes(StandardCharsets.UTF_8));
    }
  }

  @Override
  public void close() throws IOException {
    // Writes the closing delimiter, two dashes, the boundary, two dashes and CRLF, then flushes
    // and closes the connection's stream, so no part can follow.
    writeAscii("--");
    writeAscii(boundary);
    writeAscii("--");
    writeAscii("\r\n");

    out.flush();
    out.close();
  }

  public void addFormField(@NonNull String name, @Nullable String value) throws IOException {
    // With boundary ff, name id and value 7 a field is --ff, CRLF, the Content-Disposition line
    // with name="id", CRLF, an empty line, 7 and CRLF; a null value leaves the part body empty.
    writeAscii("--");
    writeAscii(boundary);
    writeAscii("\r\n");

    writeAscii("Content-Disposition: form-data; name=\"" + name + "\"");
    writeAscii("\r\n");
    writeAscii("\r\n");
    writeAscii(value);
    writeAscii("\r\n");
  }

  public void addFilePart(
      @NonNull String name,
      @NonNull String filename,
      @NonNull byte[] data
  ) throws IOException {
    // Same layout as a form field, plus a filename and an application/octet-stream Content-Type
    // line, with the bytes written unchanged.
    writeAscii("--");
    writeAscii(boundary);
    writeAscii("\r\n");

    writeAscii("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + filename + "\"");
    writeAscii("\r\n");
    writeAscii("Content-Type: application/octet-stream");
    writeAscii("\r\n");
    writeAscii("\r\n");
    write(data, 0, data.length);
    writeAscii("\r\n");
  }

  @Override
  public void flush() throws IOException {
    out.flush();
  }

  /**
   * Every write goes straight to the connection's stream, and nothing is buffered in this class.
   */
  @Override
  public void write(int singleByte) throws IOException {
    out.write(singleByte);
  }

  @Override
  public void write(@NonNull byte[] buffer) throws IOException {
    out.write(buffer);
  }

  @Override
  public void write(
      @NonNull byte[] buffer,
      int offset,
      int length
  ) throws IOException {
    out.write(buffer, offset, length);
  }
}
