/*
 * Builds memory reports for the cluster from the memory and dictionary row collections returned by
 * ShowCommandsHelper. Rows flagged as totals are dropped, and the rest are folded into a
 * MemoryAggregator tree of schema, table, index or dictionary, and node. That tree is then turned
 * into per-schema details, a ranking of the biggest tables, or a ranking of the biggest indexes.
 * getClusterMemory instead sums the row sizes directly, without building the tree. Some methods
 * write JSON straight to the Spark response and return null, and others return the JSON text.
 */
package io.lornelix.monitor.services.memory;

import io.lornelix.VTable;
import io.lornelix.memory.Memory;
import io.lornelix.monitor.WebUtils;
import io.lornelix.monitor.services.memory.aggregator.DictionaryAggregator;
import io.lornelix.monitor.services.memory.aggregator.IndexAggregator;
import io.lornelix.monitor.services.memory.aggregator.MemoryAggregator;
import io.lornelix.monitor.services.memory.aggregator.NodeAggregator;
import io.lornelix.monitor.services.memory.aggregator.TableAggregator;
import io.lornelix.monitor.services.memory.response.BiggestIndexInfo;
import io.lornelix.monitor.services.memory.response.BiggestTableInfo;
import io.lornelix.monitor.services.memory.response.ResponseInfoHelper;
import io.lornelix.monitor.services.memory.response.SchemaInfo;
import io.lornelix.server.Cluster;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

import javax.json.Json;
import javax.json.stream.JsonGenerator;

import spark.Response;

public class AggregatedMemoryService {

    /**
     * Reversed so the largest size sorts first, which lets limit keep the biggest entries.
     */
    private static final Comparator<BiggestTableInfo> BIG_TABLE_FIRST_COMPARATOR = Comparator.<BiggestTableInfo>comparingLong(BiggestTableInfo::getSize).reversed();
    private static final Comparator<BiggestIndexInfo> BIG_INDEX_FIRST_COMPARATOR = Comparator.<BiggestIndexInfo>comparingLong(BiggestIndexInfo::getSize).reversed();

    public String computeMemoryUsage(Response response, String identity, String sourceIp) throws IOException {
        if (Cluster.getInstance().getStatus().isRestarting()) {
            return WebUtils.generateError("Cluster is initializing, please wait a moment...");
        }

        Stream<SchemaInfo> schemaInfoStream = getMemoryUsage(identity, sourceIp);
        SchemaInfoJsonHelper.writeJsonResponse(response, schemaInfoStream);

        // The body has already been streamed to the response, so null is returned instead of a
        // string.
        return null;
    }

    /**
     * Carries no restart check of its own, unlike the endpoints that call it.
     */
    public static Stream<SchemaInfo> getMemoryUsage(String identity, String sourceIp) throws IOException {
        Collection<ShowMemoryRow> showMemoryRows = ShowCommandsHelper.showMemoryAll(identity, sourceIp);
        Collection<ShowDictionariesRow> showDictionariesRows = ShowCommandsHelper.showDictionariesAll(identity, sourceIp);
        MemoryAggregator memoryAggregator = aggregateInformation(showMemoryRows, showDictionariesRows);

        return ResponseInfoHelper.buildSchemaInfoStream(memoryAggregator);
    }

    public String getClusterMemory(String sourceIp) throws IOException {
        // AtomicLong is used because the forEach lambdas cannot reassign local long variables.
        AtomicLong totalMemory = new AtomicLong();
        AtomicLong consumedMemory = new AtomicLong();

        // first get memory information
        ShowCommandsHelper.showMemoryAll("", sourceIp,true).stream()
                .filter(ShowCommandsHelper::rowIsNotATotal)
                .forEach(row -> {
                    // Every non-total row adds to the total, and only loaded rows also add to
                    // consumed. For example, a loaded 100-byte row and an unloaded 40-byte row
                    // give total 140 and consumed 100.
                    totalMemory.addAndGet(row.sizeBytesInMemory());
                    if ( row.loaded() )
                        consumedMemory.addAndGet(row.sizeBytesInMemory());
                });

        // get dictionary information and update the memory information
        ShowCommandsHelper.showDictionariesAll("", sourceIp, true).stream()
                .filter(ShowCommandsHelper::rowIsNotATotal)
                .forEach(row -> {
                    totalMemory.addAndGet(row.sizeBytesInMemory());
                    if ( row.loaded() )
                        consumedMemory.addAndGet(row.sizeBytesInMemory());
                });

        // Free is the size of the unloaded items; with the numbers above it is 140 - 100 = 40.
        long freeMemory = totalMemory.get() - consumedMemory.get();

        int nbRunningNodes = Cluster.getInstance().getNodes().getRunningNodeCount();
        // Treats every running node as having this JVM's maximum heap; for example, 4 GiB with 3
        // running nodes gives 12 GiB.
        long maxHeap = Runtime.getRuntime().maxMemory() * nbRunningNodes;
        long maxHeapBeforeMemoryLow = Memory.getMaxHeapBeforeMemoryLow(maxHeap);

        return buildClusterMemoryResponse(totalMemory.get(), consumedMemory.get(), freeMemory, maxHeap, maxHeapBeforeMemoryLow);
    }

    public String biggestTables(Response response, String identity, String sourceIp, String maxTablesParameter) throws IOException {
        if (Cluster.getInstance().getStatus().isRestarting()) {
            return WebUtils.generateError("Cluster is initializing, please wait a moment...");
        }

        // Defaults to 10 when the parameter is absent. Non-numeric text makes Long.parseLong throw
        // NumberFormatException, and a negative value makes Stream.limit throw
        // IllegalArgumentException.
        long maxTables = (null == maxTablesParameter) ? 10 : Long.parseLong(maxTablesParameter);
        Collection<ShowMemoryRow> showMemoryRows = ShowCommandsHelper.showMemoryAll(identity, sourceIp);
        Collection<ShowDictionariesRow> showDictionariesRows = ShowCommandsHelper.showDictionariesAll(identity, sourceIp);
        MemoryAggregator memoryAggregator = aggregateInformation(showMemoryRows, showDictionariesRows);

        // Flattens the tables of all schemas, ranks them by size, and keeps the first maxTables;
        // the stream stays lazy until the helper consumes it.
        Stream<BiggestTableInfo> biggestTableStream = memoryAggregator.schemas().stream()
                .flatMap(schema -> schema.tables().stream())
                .map(ResponseInfoHelper::buildBiggestTableInfo)
                .sorted(BIG_TABLE_FIRST_COMPARATOR)
                .limit(maxTables);
        // The work of this stream, including the sort, runs when the helper writes the response.
        BiggestTableInfoJsonHelper.writeJsonResponse(response, biggestTableStream);

        return null;
    }

    /**
     * Unlike biggestTables, it takes no Response and returns the JSON as a string.
     */
    public String biggestIndexes(String identity, String sourceIp, String maxIndexesParameter) throws IOException {
        if (Cluster.getInstance().getStatus().isRestarting()) {
            return WebUtils.generateError("Cluster is initializing, please wait a moment...");
        }

        long maxIndexes = (null == maxIndexesParameter) ? 10 : Long.parseLong(maxIndexesParameter);
        Collection<ShowMemoryRow> showMemoryRows = ShowCommandsHelper.showMemoryAll(identity, sourceIp);
        // Dictionary rows are not fetched because only the index level of the tree is ranked here.
        MemoryAggregator memoryAggregator = aggregateInformation(showMemoryRows, Collections.emptyList());

        Stream<BiggestIndexInfo> biggestIndexStream = memoryAggregator.schemas().stream()
                .flatMap(schema -> schema.tables().stream())
                .flatMap(table -> table.indexes().stream())
                .map(ResponseInfoHelper::buildBiggestIndexInfo)
                .sorted(BIG_INDEX_FIRST_COMPARATOR)
                .limit(maxIndexes);

        // The stream is consumed inside the helper, so the sort and limit run there.
        return BiggestIndexInfoJsonHelper.getJsonResponse(biggestIndexStream);
    }

    /**
     * Serializes the five totals into one JSON object; any exception becomes an error string
     * instead of propagating.
     */
    private static String buildClusterMemoryResponse(long totalMemory, long consumedMemory, long freeMemory, long maxHeap, long maxHeapBeforeMemoryLow) {
        StringWriter sw = new StringWriter();
        try (JsonGenerator builder = Json.createGenerator(sw)) {
            builder.writeStartObject();
            builder.write("totalMemory", totalMemory);
            builder.write("consumedMemory", consumedMemory);
            builder.write("freeMemory", freeMemory);
            builder.write("maximumHeap", maxHeap);
            builder.write("maximumHeapBeforeMemoryLow", maxHeapBeforeMemoryLow);
            builder.writeEnd();
        }
        catch (Exception exception) {
            return WebUtils.generateError(exception);
        }
        return sw.getBuffer().toString();
    }

    /**
     * Memory rows are folded in before dictionary rows, and both go into the same aggregator tree.
     */
    private static MemoryAggregator aggregateInformation(Collection<ShowMemoryRow> showMemoryRows, Collection<ShowDictionariesRow> showDictionariesRows) {
        MemoryAggregator memoryAggregator = new MemoryAggregator();

        processShowMemoryRows(memoryAggregator, showMemoryRows);
        processShowDictionariesRows(memoryAggregator, showDictionariesRows);

        return memoryAggregator;
    }

    private static void processShowMemoryRows(MemoryAggregator memoryAggregator, Collection<ShowMemoryRow> rows) {
        rows.stream()
                .filter(ShowCommandsHelper::rowIsNotATotal)
                .forEach(row -> processShowMemoryRow(memoryAggregator, row));
    }

    private static void processShowMemoryRow(MemoryAggregator memoryAggregator, ShowMemoryRow row) {
        TableAggregator tableAggregator = memoryAggregator.schema(row.schema()).table(row.table(), row.schema());
        // The table type is recorded before the view check, so view tables still keep their type.
        tableAggregator.setType(row.tableType());
        // Views stop here and get no index or node entries, so they add no index size to the tree.
        if (VTable.Type.VIEW.name().equalsIgnoreCase(row.tableType())) {
            return;
        }

        IndexAggregator indexAggregator = tableAggregator.index(row.index());
        indexAggregator.setLoaded(row.loaded());
        indexAggregator.setOnError(row.onError())   ;

        // The node level holds this row's in-memory size, on-disk bucket size and count for the
        // index on that node.
        NodeAggregator nodeAggregator = indexAggregator.node(row.node());
        nodeAggregator.setSize(row.sizeBytesInMemory());
        nodeAggregator.setBucketSize(row.bucketSizeBytesOnDisk());
        nodeAggregator.setCount(row.count());
    }

    private static void processShowDictionariesRows(MemoryAggregator memoryAggregator, Collection<ShowDictionariesRow> rows) {
        rows.stream()
                .filter(ShowCommandsHelper::rowIsNotATotal)
                .forEach(row -> processShowDictionariesRow(memoryAggregator, row));
    }

    private static void processShowDictionariesRow(MemoryAggregator memoryAggregator, ShowDictionariesRow row) {
        // Dictionaries sit under the table and are keyed by column name; their node entries carry
        // no bucket size.
        DictionaryAggregator dictionaryAggregator = memoryAggregator.schema(row.schema()).table(row.table(), row.schema()).dictionary(row.column());
        dictionaryAggregator.setLoaded(row.loaded());

        NodeAggregator nodeAggregator = dictionaryAggregator.node(row.node());
        nodeAggregator.setSize(row.sizeBytesInMemory());
        nodeAggregator.setCount(row.count());
    }
}
