/*
 * Gathers the show-memory rows and running totals for one request on the coordinating side. Each
 * vtable response from a node becomes eleven-column rows (node, schema, table, type, index, count,
 * memory, dictionary size, bucket size, loaded, on error) appended to that node's list. Each
 * summary response adds to the four global counters and puts a per-node total row at the head of
 * that node's list. computeTotalForAllNodes later turns the counters into one row for all nodes.
 * The map is a ConcurrentHashMap and each list is synchronized, so rows for different nodes can be
 * added at the same time.
 */
package io.lornelix.server.operation.show_memory;

import io.lornelix.Schemas;
import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.server.net.message.ShowMemorySummaryResponse;
import io.lornelix.server.net.message.ShowMemoryVTableResponse;
import io.lornelix.server.operation.ShowHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class ShowMemoryContext {

    /**
     * The master operation stores this context on the request under this key, and the response
     * handlers look it up with the same key.
     */
    static final String ATTRIBUTE_KEY = "io.lornelix.server.operation.show_memory.ShowMemoryContext";

    private static final Logger LOGGER = LogManager.getLogger(ShowMemoryContext.class);

    /**
     * Keyed by node id; each list holds that node's total row followed by its index rows.
     */
    private final Map<Integer, List<Object[]>> results = new ConcurrentHashMap<>();

    /**
     * These are the sums of every summary response received; they are read only when the
     * cross-node total row is built.
     */
    private final AtomicLong globalTotalCount = new AtomicLong();
    private final AtomicLong globalTotalMemorySize = new AtomicLong();
    private final AtomicLong globalTotalDictionarySize = new AtomicLong();
    private final AtomicLong globalTotalBucketSize = new AtomicLong();

    private List<Object[]> result(int nodeId) {
        // computeIfAbsent creates the list atomically, so two responses from the same node cannot
        // end up in separate lists.
        return results.computeIfAbsent(nodeId, key -> Collections.synchronizedList(new ArrayList<>()));
    }

    Map<Integer, List<Object[]>> results() {
        return results;
    }

    void addVTableResponse(int nodeId, ShowMemoryVTableResponse showMemoryVTableResponse) {
        List<Object[]> results = result(nodeId);
        showMemoryVTableResponse.getVTablesList()
                .stream()
                .flatMap(vTableInfo -> buildResultLines(nodeId, vTableInfo))
                .forEach(results::add);
    }

    /**
     * Normally yields one row per index. An unknown vtable yields a single UNKNOWN row with zero
     * sizes, and an external vtable with no indexes yields a single row that carries only its
     * dictionary memory.
     */
    private static Stream<Object[]> buildResultLines(int nodeId, ShowMemoryVTableResponse.VTableInfo vTableInfo) {
        String fullName = vTableInfo.getFullName();
        Schemas.SchemaTable tableFromName = Schemas.getTableFromName(fullName);
        VTable vtable = Schemas.getVTable(tableFromName);
        if (vtable == null) {
            LOGGER.warn("Table " + fullName + " coming from node " + nodeId + " is unknown for show memory. Perhaps this table is invalid on this node and not the other");
            return Stream.<Object[]>of(new Object[]{ShowHelper.nodeTitle(nodeId), tableFromName.getSchema(), tableFromName.getTable(), "UNKNOWN", "<no indexes>", 0L, 0L, 0L, 0L, false, false});
        }

        // This check runs only after the null check, so vtable is known here.
        if (vTableInfo.getTablesCount() == 0 && vtable.isExternal()) {
            return Stream.<Object[]>of(new Object[]{ShowHelper.nodeTitle(nodeId), vtable.getSchema().getName(), vtable.getName(), vtable.getTableType().name(), "<no indexes>", 0L, 0L, vTableInfo.getDictionariesMemorySize(), 0L, true, false});
        }

        return vTableInfo.getTablesList()
                .stream()
                .map(tableInfo -> buildResultLine(nodeId, vtable, vTableInfo, tableInfo));
    }

    /**
     * Dictionary memory belongs to the whole vtable, so the same value is repeated on every index
     * row of that vtable.
     */
    private static Object[] buildResultLine(int nodeId, VTable vtable, ShowMemoryVTableResponse.VTableInfo vTableInfo, ShowMemoryVTableResponse.VTableInfo.TableInfo tableInfo) {
        String tableName = tableInfo.getName();
        boolean onError = tableInfo.getOnError();
        boolean loaded = isTableLoaded(vtable, tableName, onError);
        String node = ShowHelper.nodeTitle(nodeId);
        return new Object[]{node, vtable.getSchema().getName(), vtable.getName(), vtable.getTableType().name(), tableName, tableInfo.getCount(), tableInfo.getMemory(), vTableInfo.getDictionariesMemorySize(), tableInfo.getBucketSize(), Boolean.toString(loaded), Boolean.toString(onError)};
    }

    /**
     * An index counts as loaded only if it exists locally, is loaded and the remote node did not
     * flag it on error. For example, a locally loaded index reported with onError true gives
     * false.
     */
    private static boolean isTableLoaded(VTable vtable, String tableName, boolean onError) {
        Table table = vtable.getTable(tableName);
        if (table == null) {
            // A reserved name marks an index that is still being created, so it is only logged and
            // reported as not loaded.
            if (vtable.getReservedTableName().contains(tableName)) {
                LOGGER.warn("Index " + tableName + " isn't created on the master node, but on some nodes. Currently, index size will be set to 0.");
            } else {
                LOGGER.warn("Index " + tableName + " isn't found in table " + vtable.getFullName() + " and not in creation. You should check if this index has been created on some nodes or if his folder exists.");
            }
            return false;
        }
        return table.isLoaded() && !onError;
    }

    void addSummaryResponse(int nodeId, ShowMemorySummaryResponse showMemorySummaryResponse) {
        globalTotalCount.addAndGet(showMemorySummaryResponse.getTotalCount());
        globalTotalMemorySize.addAndGet(showMemorySummaryResponse.getTotalMemorySize());
        globalTotalDictionarySize.addAndGet(showMemorySummaryResponse.getTotalDictionarySize());
        globalTotalBucketSize.addAndGet(showMemorySummaryResponse.getTotalBucketSize());

        String totalForNode = ShowHelper.totalForOneNode(nodeId);
        Object[] summary = new Object[]{totalForNode, totalForNode, totalForNode, totalForNode, totalForNode, showMemorySummaryResponse.getTotalCount(), showMemorySummaryResponse.getTotalMemorySize(), showMemorySummaryResponse.getTotalDictionarySize(), showMemorySummaryResponse.getTotalBucketSize(), Boolean.toString(showMemorySummaryResponse.getAllIndexesLoaded()), Boolean.toString(showMemorySummaryResponse.getAtLeastOneIndexOnError())};
        // Inserting at position 0 keeps the node's total row first, whether its vtable rows
        // arrived before or after it.
        result(nodeId).add(0, summary);
    }

    /**
     * Columns 0 to 4 and 9 to 10 carry the label built from the number of nodes that returned
     * rows, and columns 5 to 8 hold the global counters. With 3 nodes, for example, the label is
     * built from 3.
     */
    Object[] computeTotalForAllNodes() {
        Object[] total = new Object[11];
        Arrays.fill(total, ShowHelper.totalForAllNodes(results().size()));
        total[5] = globalTotalCount.get();
        total[6] = globalTotalMemorySize.get();
        total[7] = globalTotalDictionarySize.get();
        total[8] = globalTotalBucketSize.get();
        return total;
    }
}
