/*
 * Turns a ranked stream of index entries into a JSON string of the form {"indexes":[...]}, where
 * each element gives the name, schema, table, count and size. Consuming the stream here is what
 * runs the caller's sort and limit.
 */
package io.lornelix.monitor.services.memory;

import io.lornelix.monitor.services.memory.response.BiggestIndexInfo;

import java.io.StringWriter;
import java.util.stream.Stream;

import javax.json.Json;
import javax.json.stream.JsonGenerator;

final class BiggestIndexInfoJsonHelper {

    private BiggestIndexInfoJsonHelper() {
    }

    static String getJsonResponse(Stream<BiggestIndexInfo> biggestIndexStream) {
        StringWriter sw = new StringWriter();
        try (JsonGenerator jg = Json.createGenerator(sw)) {
            jg.writeStartObject();
            jg.writeStartArray("indexes");

            // Each stream element becomes one object in the "indexes" array, in stream order, so
            // the caller's ranking is kept.
            biggestIndexStream.forEach(index -> appendIndex(jg, index));

            jg.writeEnd();
            jg.writeEnd();
        }
        // The buffer is read only after try-with-resources has closed the generator, which flushes
        // the full JSON into the StringWriter.
        return sw.getBuffer().toString();
    }

    private static void appendIndex(JsonGenerator jg, BiggestIndexInfo index) {
        jg.writeStartObject();
        jg.write("name", index.getName());
        jg.write("schema", index.getSchema());
        jg.write("table", index.getTable());
        jg.write("count", index.getCount());
        jg.write("size", index.getSize());
        jg.writeEnd();
    }
}
