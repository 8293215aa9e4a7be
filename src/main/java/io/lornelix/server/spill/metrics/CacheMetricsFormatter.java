package io.lornelix.server.spill.metrics;

import java.io.StringWriter;

import javax.json.Json;
import javax.json.stream.JsonGenerator;

/**
 * Formatter class for cache metrics
 */
public class CacheMetricsFormatter {

    private final CacheMetrics statistics;

    /**
     * Constructor
     *
     * @param statistics the statistics object
     */
    public CacheMetricsFormatter(CacheMetrics statistics) {
        this.statistics = statistics;
    }

    /**
     * Formats the cache statistics to an output string
     *
     * @return output of the formatter
     */
    public String format() {
        return jsonFormat();
    }

    private String jsonFormat() {
        StringWriter sw = new StringWriter();
        // Closing the generator at the end of the try block flushes all output into the writer
        // before the buffer is read.
        try (JsonGenerator builder = Json.createGenerator(sw)) {
            // The outer object wraps each metrics object. For example: {"MEMORY":{"size":0,...}}.
            builder.writeStartObject();
            generateJson(builder);
            builder.writeEnd();
        }
        return sw.getBuffer().toString();
    }

    private void generateJson(JsonGenerator builder) {
        for (CacheMetrics cm : statistics.getMetrics()) {
            cm.generateJson(builder);
        }
    }
}
