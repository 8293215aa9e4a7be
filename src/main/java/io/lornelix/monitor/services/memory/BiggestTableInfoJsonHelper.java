/*
 * Streams a ranked sequence of table entries to the Spark response as {"tables":[...]}. Each entry
 * carries its name, schema, index count, dictionary count and size. The caller's sorted and
 * limited stream is consumed here, so the ranking work happens while the output is written.
 */
package io.lornelix.monitor.services.memory;

import io.lornelix.monitor.WebUtils;
import io.lornelix.monitor.services.memory.response.BiggestTableInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.util.stream.Stream;

import javax.json.stream.JsonGenerator;

import spark.Response;

final class BiggestTableInfoJsonHelper {

    private BiggestTableInfoJsonHelper() {
    }

    static void writeJsonResponse(Response response, Stream<BiggestTableInfo> biggestTableInfoStream) throws IOException {
        try (OutputStream out = WebUtils.getOutputStream(response);
             JsonGenerator jg = WebUtils.buildJsonGenerator(out)) {

            jg.writeStartObject();
            jg.writeStartArray("tables");

            // Elements are written in stream order, so the array keeps the caller's biggest-first
            // ranking.
            biggestTableInfoStream.forEach(table -> appendTable(jg, table));

            jg.writeEnd();
            jg.writeEnd();
        }
    }

    /**
     * The counts are written as they are, and the size is the value the caller sorted on.
     */
    private static void appendTable(JsonGenerator jg, BiggestTableInfo table) {
        jg.writeStartObject();
        jg.write("name", table.getName());
        jg.write("schema", table.getSchema());
        jg.write("nbIndexes", table.getNbIndexes());
        jg.write("nbDictionaries", table.getNbDictionaries());
        jg.write("size", table.getSize());
        jg.writeEnd();
    }
}
