/*
 * A GenericData map that renders itself as JSON through an optional JsonFactory and otherwise
 * falls back to GenericData's own string form. set and clone narrow their return type, so chained
 * calls keep the JsonObject type.
 */
package app.json;

import base.Throwables;

import com.google.api.client.util.GenericData;

import java.io.IOException;

public class JsonObject extends GenericData implements Cloneable {
    private JsonFactory jsonFactory;

    public final JsonFactory getFactory() {
        return this.jsonFactory;
    }

    public final void setFactory(JsonFactory jsonFactory) {
        this.jsonFactory = jsonFactory;
    }

    public String toPrettyString() throws IOException {
        JsonFactory factory = this.jsonFactory;
        if (factory != null) {
            // Passing true asks the factory for indented output.
            return factory.toJsonString(this, true);
        }
        return super.toString();
    }

    @Override
    public String toString() {
        JsonFactory factory = this.jsonFactory;
        if (factory != null) {
            // toString cannot declare checked exceptions, so an IOException from serialization is
            // rethrown wrapped in a RuntimeException.
            try {
                return factory.toJsonString(this, false);
            } catch (IOException e) {
                Object access = Throwables.javaLangAccess;
                throw new RuntimeException(e);
            }
        } else {
            return super.toString();
        }
    }

    @Override
    public JsonObject set(String str, Object obj) {
        return (JsonObject) super.set(str, obj);
    }

    @Override
    public JsonObject clone() {
        return (JsonObject) super.clone();
    }
}
