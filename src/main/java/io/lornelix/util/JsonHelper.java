/*
 * Wraps javax.json reading and writing. Readers decode the stream as UTF-8. The save helpers write
 * a named array into a JsonGenerator, and load fills a collection from a named array of a
 * JsonObject. writeValue picks a generator overload by the value's Java type. The named
 * writeStartArray calls need the generator to be inside an object.
 */
package io.lornelix.util;

import io.lornelix.file.JsonExportable;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonString;
import javax.json.JsonValue;
import javax.json.stream.JsonGenerator;

public class JsonHelper {

    public static JsonReader createBufferedReader(InputStream input) {
        // The stream is buffered before the UTF-8 reader is wrapped around it.
        return createReader(new BufferedInputStream(input));
    }

    public static JsonReader createReader(InputStream input) {
        return Json.createReader(new InputStreamReader(input, StandardCharsets.UTF_8));
    }

    /**
     * Each element writes itself through JsonExportable.save; a null collection throws here, while
     * the array overload writes nothing for null.
     */
    public static void saveObjects(JsonGenerator gene, String name, Collection<? extends JsonExportable> array) throws IOException {
        gene.writeStartArray(name);
        for (JsonExportable v : array) {
            v.save(gene);
        }
        gene.writeEnd();
    }

    public static void saveObjects(JsonGenerator gene, String name, JsonExportable[] array) throws IOException {
        // For a null array nothing is written, not even the key, so a reader must allow the field
        // to be missing.
        if (array == null) {
            return;
        }
        gene.writeStartArray(name);
        for (JsonExportable v : array) {
            v.save(gene);
        }
        gene.writeEnd();
    }

    public static void save(JsonGenerator gene, String name, Collection<String> array) {
        gene.writeStartArray(name);
        for (String v : array) {
            gene.write(v);
        }
        gene.writeEnd();
    }

    public static void load(JsonObject json, String name, Collection<String> list) {
        // Each element is cast to JsonString, so a missing name or a non-string element makes this
        // throw.
        json.getJsonArray(name).stream().forEach(s -> list.add(((JsonString) s).getString()));
    }

    public static void save(JsonGenerator gene, String name, String array[]) {
        if (array == null) {
            return;
        }
        gene.writeStartArray(name);
        for (String v : array) {
            gene.write(v);
        }
        gene.writeEnd();
    }

    public static void save(JsonGenerator gene, String name, int array[]) {
        if (array == null) {
            return;
        }
        gene.writeStartArray(name);
        for (int v : array) {
            gene.write(v);
        }
        gene.writeEnd();
    }

    /**
     * Types are checked in order: Short and Byte widen to int, Float widens to double, and any
     * other type, for example a Character, is written as its String.valueOf text. Null writes JSON
     * null. These unnamed writes fit an array context.
     */
    public static void writeValue(JsonGenerator generator, Object value) {
        if (null == value) {
            generator.writeNull();
        } else if (value instanceof JsonValue) {
            generator.write((JsonValue) value);
        } else if (value instanceof BigDecimal) {
            generator.write((BigDecimal) value);
        } else if (value instanceof BigInteger) {
            generator.write((BigInteger) value);
        } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            generator.write(((Number) value).intValue());
        } else if (value instanceof Long) {
            generator.write(((Long) value).longValue());
        } else if (value instanceof Double || value instanceof Float) {
            generator.write(((Number) value).doubleValue());
        } else if (value instanceof Boolean) {
            generator.write(((Boolean) value).booleanValue());
        } else {
            generator.write(String.valueOf(value));
        }
    }


}
