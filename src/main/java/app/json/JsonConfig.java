/*
 * Holds a GsonFactory plus a set of ignored keys, built through the nested Builder.
 */
package app.json;

import com.google.api.client.util.ObjectParser;

import gson.GsonFactory;

import java.util.Collection;
import java.util.HashSet;

public final class JsonConfig implements ObjectParser {
    public final GsonFactory generator;
    public final HashSet ignoredKeys;

    public static final class Builder {
        public Collection<String> keys = new HashSet();
        public final GsonFactory generator;

        public Builder(GsonFactory factory) {
            // Calling getClass() only forces a NullPointerException when the factory is null.
            factory.getClass();
            this.generator = factory;
        }
    }

    public JsonConfig(Builder builder) {
        this.generator = builder.generator;
        // Copying the builder's keys into a new HashSet means later edits to the builder leave
        // this config unchanged.
        this.ignoredKeys = new HashSet(builder.keys);
    }
}
