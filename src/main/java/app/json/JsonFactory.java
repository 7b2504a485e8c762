/*
 * Turns any object into a JSON string by serializing it through a generator, made by the subclass,
 * over an in-memory UTF-8 byte buffer.
 */
package app.json;

import com.google.api.client.util.Charsets;

import gson.GsonGenerator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import stream.JsonWriter;

public abstract class JsonFactory {
    public final String toJsonString(Object obj, boolean pretty) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        GsonGenerator generator = createGenerator(byteArrayOutputStream, Charsets.UTF_8);
        JsonWriter writer = generator.writer;
        // Pretty mode sets two-space indentation and a colon-space separator; compact mode keeps
        // the writer's defaults.
        if (pretty) {
            writer.indent = "  ";
            writer.separator = ": ";
        }
        generator.serialize(obj, false);
        // Flushing pushes any buffered characters into the byte array before it is decoded as
        // UTF-8.
        writer.out.flush();
        return byteArrayOutputStream.toString("UTF-8");
    }

    public abstract GsonGenerator createGenerator(OutputStream outputStream, Charset charset);
}
