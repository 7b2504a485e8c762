/*
 * Writes a Java value tree as JSON by dispatching on its runtime type and recursing into elements
 * and fields. Scalars go straight to the writer, and arrays and iterables become JSON arrays. Maps
 * and data objects become JSON objects, and each member name is handed to the writer as a deferred
 * name before its value is serialized. Most branches reach the writer by casting this to
 * GsonGenerator, so a subclass must be one for those types. The asString flag makes numbers come
 * out as quoted strings.
 */
package app.json;

import base.Preconditions;

import com.google.api.client.json.JsonString;
import com.google.api.client.util.ClassInfo;
import com.google.api.client.util.Data;
import com.google.api.client.util.DateTime;
import com.google.api.client.util.FieldInfo;
import com.google.api.client.util.GenericData;
import com.google.api.client.util.Types;

import gson.GsonGenerator;

import java.io.IOException;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Map;

import stream.JsonScope;
import stream.JsonWriter;

public abstract class JsonSerializer {
    public abstract void writeString(String str) throws IOException;

    /**
     * A Java null writes nothing, not even a null literal; only Data's null markers produce JSON
     * null. asString affects numbers only, and array elements and plain-map values inherit it.
     */
    public final void serialize(Object obj, boolean asString) throws IOException {
        ClassInfo classInfo;
        if (obj != null) {
            Class<?> cls = obj.getClass();
            if (Data.isNull(obj)) {
                GsonGenerator generator = (GsonGenerator) this;
                generator.writer.nullValue();
            } else if ((obj instanceof String) || (obj instanceof Character)) {
                // Characters take the same quoted-string path as strings.
                writeString(obj.toString());
            } else {
                if (obj instanceof Number) {
                    // With asString set, the Integer 42 is written as "42"; otherwise each number
                    // type below is matched on its own.
                    if (asString) {
                        writeString(obj.toString());
                    } else if (obj instanceof BigDecimal) {
                        GsonGenerator generator = (GsonGenerator) this;
                        JsonWriter writer = generator.writer;
                        BigDecimal bigDecimal = (BigDecimal) obj;
                        writer.value(bigDecimal);
                    } else if (obj instanceof BigInteger) {
                        GsonGenerator generator = (GsonGenerator) this;
                        JsonWriter writer = generator.writer;
                        BigInteger bigInteger = (BigInteger) obj;
                        writer.value(bigInteger);
                    } else if (obj instanceof Long) {
                        GsonGenerator generator = (GsonGenerator) this;
                        long longValue = ((Long) obj).longValue();
                        JsonWriter writer = generator.writer;
                        // Long values bypass the writer's value methods: the pending name is
                        // emitted, separators are placed, then the decimal digits are written raw,
                        // so 7L writes 7.
                        writer.writeDeferredName();
                        writer.beforeValue(false);
                        writer.out.write(Long.toString(longValue));
                    } else if (obj instanceof Float) {
                        GsonGenerator generator = (GsonGenerator) this;
                        float floatValue = ((Number) obj).floatValue();
                        // NaN and infinite floats are rejected through Preconditions.checkArgument
                        // because JSON has no literal for them; finite floats are widened to
                        // double before writing.
                        Preconditions.checkArgument(!Float.isInfinite(floatValue) && !Float.isNaN(floatValue));
                        generator.writer.value((double) floatValue);
                    } else if ((obj instanceof Integer) || (obj instanceof Short) || (obj instanceof Byte)) {
                        GsonGenerator generator = (GsonGenerator) this;
                        int intValue = ((Number) obj).intValue();
                        JsonWriter writer = generator.writer;
                        writer.writeDeferredName();
                        writer.beforeValue(false);
                        writer.out.write(Long.toString((long) intValue));
                    } else {
                        // Any other Number, including Double, is written as a double after the
                        // same finiteness check.
                        GsonGenerator generator = (GsonGenerator) this;
                        double doubleValue = ((Number) obj).doubleValue();
                        Preconditions.checkArgument(!Double.isInfinite(doubleValue) && !Double.isNaN(doubleValue));
                        generator.writer.value(doubleValue);
                    }
                } else if (obj instanceof Boolean) {
                    GsonGenerator generator = (GsonGenerator) this;
                    boolean booleanValue = ((Boolean) obj).booleanValue();
                    JsonWriter writer = generator.writer;
                    writer.writeDeferredName();
                    writer.beforeValue(false);
                    // Booleans are written raw as the bare literals true or false.
                    writer.out.write(booleanValue ? "true" : "false");
                } else if (obj instanceof DateTime) {
                    // DateTime values become RFC 3339 strings.
                    writeString(((DateTime) obj).toStringRfc3339());
                } else if ((obj instanceof Iterable) || cls.isArray()) {
                    GsonGenerator generator = (GsonGenerator) this;
                    JsonWriter writer = generator.writer;
                    writer.writeDeferredName();
                    JsonScope scope = JsonScope.EMPTY_ARRAY;
                    writer.beforeValue(true);
                    // Pushing the array scope lets nested writes know they sit inside an array.
                    writer.stack.add(scope);
                    writer.out.write("[");
                    for (Object item : Types.iterableOf(obj)) {
                        serialize(item, asString);
                    }
                    // The loop may leave the scope empty or non-empty, so both scopes are passed
                    // to close along with the closing bracket.
                    writer.close(scope, JsonScope.NONEMPTY_ARRAY, "]");
                } else if (cls.isEnum()) {
                    // An enum constant is written by the name FieldInfo reports for it, and a null
                    // name writes JSON null instead.
                    String name = FieldInfo.of((Enum) obj).name;
                    if (name == null) {
                        GsonGenerator generator = (GsonGenerator) this;
                        generator.writer.nullValue();
                    } else {
                        writeString(name);
                    }
                } else {
                    GsonGenerator generator = (GsonGenerator) this;
                    JsonWriter writer = generator.writer;
                    writer.writeDeferredName();
                    JsonScope scope = JsonScope.EMPTY_OBJECT;
                    writer.beforeValue(true);
                    writer.stack.add(scope);
                    writer.out.write("{");
                    // GenericData is a Map but is still described by ClassInfo, so its declared
                    // fields can carry @JsonString; only other maps skip ClassInfo.
                    boolean isPlainMap = (obj instanceof Map) && !(obj instanceof GenericData);
                    if (!isPlainMap) {
                        classInfo = ClassInfo.of(cls, false);
                    } else {
                        classInfo = null;
                    }
                    // For example, the plain map {a=1} writes {, stores a as the deferred name,
                    // and the Integer branch then emits "a": followed by 1; close adds }, giving
                    // {"a":1}.
                    for (Map.Entry<String, Object> entry : Data.mapOf(obj).entrySet()) {
                        Object value = entry.getValue();
                        // Entries whose Java value is null are left out entirely, while Data null
                        // markers still reach serialize and write null.
                        if (value != null) {
                            String key = entry.getKey();
                            // Plain maps pass the caller's flag on; other objects read @JsonString from the field.
                            boolean fieldAsString;
                            if (isPlainMap) {
                                fieldAsString = asString;
                            } else {
                                FieldInfo fieldInfo = classInfo.getFieldInfo(key);
                                Field field = fieldInfo == null ? null : fieldInfo.field;
                                // A key with no FieldInfo, such as an undeclared map entry, is
                                // never written as a string.
                                fieldAsString = field != null && field.getAnnotation(JsonString.class) != null;
                            }
                            if (key == null) {
                                throw new NullPointerException("name == null");
                            } else if (writer.deferredName == null) {
                                writer.deferredName = key;
                                serialize(value, fieldAsString);
                            } else {
                                throw new IllegalStateException();
                            }
                        }
                    }
                    // An object with no written members closes from the empty scope, giving {}.
                    writer.close(scope, JsonScope.NONEMPTY_OBJECT, "}");
                }
            }
        }
    }
}
