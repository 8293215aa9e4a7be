/*
 * Streams the full memory tree to the Spark response as JSON. The top level is an array of
 * schemas, each holding its tables, and each table holding its indexes and dictionaries. Indexes
 * and dictionaries both end in per-node entries written by the same node method. Every level
 * carries its own size and count figures, taken from the response info objects as they are.
 */
package io.lornelix.monitor.services.memory;

import io.lornelix.monitor.WebUtils;
import io.lornelix.monitor.services.memory.response.DictionaryInfo;
import io.lornelix.monitor.services.memory.response.IndexInfo;
import io.lornelix.monitor.services.memory.response.NodeInfo;
import io.lornelix.monitor.services.memory.response.SchemaInfo;
import io.lornelix.monitor.services.memory.response.TableInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.util.stream.Stream;

import javax.json.stream.JsonGenerator;

import spark.Response;

class SchemaInfoJsonHelper {

    private SchemaInfoJsonHelper() {
    }

    static void writeJsonResponse(Response response, Stream<SchemaInfo> schemaInfoStream) throws IOException {
        try (OutputStream out = WebUtils.getOutputStream(response);
             JsonGenerator jg = WebUtils.buildJsonGenerator(out)) {

            // The top level is a bare array, with no enclosing object, unlike the ranking helpers.
            jg.writeStartArray();

            schemaInfoStream.forEach(schemaInfo -> appendSchema(jg, schemaInfo));

            // Closing the generator and then the stream through try-with-resources finishes and
            // flushes the JSON.
            jg.writeEnd();
        }
    }

    /**
     * The schema totals come before the nested "tables" array, and that array must be closed
     * before the schema object ends.
     */
    private static void appendSchema(JsonGenerator jg, SchemaInfo schemaInfo) {
        jg.writeStartObject();
        jg.write("name", schemaInfo.getName());
        jg.write("nbTables", schemaInfo.getNbTables());
        jg.write("totalSize", schemaInfo.getTotalSize());
        jg.write("dicoSize", schemaInfo.getDicoSize());
        jg.write("indexSize", schemaInfo.getIndexSize());

        jg.writeStartArray("tables");
        schemaInfo.getTables().forEach(tableInfo -> appendTable(jg, tableInfo));
        jg.writeEnd();

        jg.writeEnd();
    }

    /**
     * Besides the sizes, each table reports loaded, unloaded and error counts for its indexes, and
     * loaded and unloaded counts for its dictionaries.
     */
    private static void appendTable(JsonGenerator jg, TableInfo tableInfo) {
        jg.writeStartObject();
        jg.write("name", tableInfo.getName());
        jg.write("type", tableInfo.getType());
        jg.write("totalSize", tableInfo.getTotalSize());
        jg.write("dicoSize", tableInfo.getDicoSize());
        jg.write("indexSize", tableInfo.getIndexSize());
        jg.write("nbIndexLoaded", tableInfo.getNbIndexLoaded());
        jg.write("nbIndexUnloaded", tableInfo.getNbIndexUnloaded());
        jg.write("nbIndexError", tableInfo.getNbIndexError());
        jg.write("nbDictionaryLoaded", tableInfo.getNbDictionaryLoaded());
        jg.write("nbDictionaryUnloaded", tableInfo.getNbDictionaryUnloaded());

        jg.writeStartArray("indexes");
        tableInfo.getIndexes().forEach(indexInfo -> appendIndex(jg, indexInfo));
        jg.writeEnd();

        jg.writeStartArray("dictionaries");
        tableInfo.getDictionaries().forEach(dictionaryInfo -> appendDictionary(jg, dictionaryInfo));
        jg.writeEnd();

        jg.writeEnd();
    }

    /**
     * An index reports both its loaded flag and its error flag, followed by its per-node
     * breakdown.
     */
    private static void appendIndex(JsonGenerator jg, IndexInfo indexInfo) {
        jg.writeStartObject();
        jg.write("name", indexInfo.getName());
        jg.write("size", indexInfo.getSize());
        jg.write("count", indexInfo.getCount());
        jg.write("isLoaded", indexInfo.isLoaded());
        jg.write("isError", indexInfo.isError());

        jg.writeStartArray("nodes");
        indexInfo.getNodes().forEach(nodeInfo -> appendNode(jg, nodeInfo));
        jg.writeEnd();

        jg.writeEnd();
    }

    /**
     * A dictionary reports a loaded flag but no error flag.
     */
    private static void appendDictionary(JsonGenerator jg, DictionaryInfo dictionaryInfo) {
        jg.writeStartObject();
        jg.write("name", dictionaryInfo.getName());
        jg.write("size", dictionaryInfo.getSize());
        jg.write("count", dictionaryInfo.getCount());
        jg.write("isLoaded", dictionaryInfo.isLoaded());

        jg.writeStartArray("nodes");
        dictionaryInfo.getNodes().forEach(nodeInfo -> appendNode(jg, nodeInfo));
        jg.writeEnd();

        jg.writeEnd();
    }

    /**
     * Node entries have the same shape for indexes and dictionaries: name, size and count.
     */
    private static void appendNode(JsonGenerator jg, NodeInfo nodeInfo) {
        jg.writeStartObject();
        jg.write("name", nodeInfo.getName());
        jg.write("size", nodeInfo.getSize());
        jg.write("count", nodeInfo.getCount());
        jg.writeEnd();
    }
}
