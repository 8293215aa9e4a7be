/*
 * Answers a show-memory request on a data node. On a pool thread it collects the vtables the user
 * may see, filtered by name when one is given. It sends their per-index counts and sizes back to
 * the requesting node in batches of vtables, then one summary message. Without a table name, the
 * summary covers every table from getAllTables rather than only the filtered list. With a name, it
 * covers the same tables as the batches.
 */
package io.lornelix.server.operation.show_memory;

import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.memory.TableMemory;
import io.lornelix.monitor.services.memory.ShowCommandsHelper;
import io.lornelix.server.NodeServer;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.ShowMemoryRequest;
import io.lornelix.server.net.message.ShowMemorySummaryResponse;
import io.lornelix.server.net.message.ShowMemoryVTableResponse;
import io.lornelix.server.net.message.ShowMemoryVTableResponse.VTableInfo;
import io.lornelix.server.net.message.ShowMemoryVTableResponse.VTableInfo.TableInfo;
import io.lornelix.tree.SQL;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.StringUtils;

public class ShowMemoryNodeOperation {

    /**
     * Caps the size of each vtable message; 120 vtables, for example, are sent as messages of 50,
     * 50 and 20.
     */
    private static final int MAX_VTABLES_PER_MESSAGE = 50;

    @NetMessageHandler
    public static void execute(int nodeId, ShowMemoryRequest request) {
        // The work runs on the node pool instead of inside the message handler call.
        NodeServer.executeOnPool(() -> doExecute(nodeId, request.getRequestUniqueId(), request.getUser(), request.getTableName(), request.getBypassPrivileges()));
    }

    private static void doExecute(int nodeId, int requestId, String user, String tableName, boolean bypassPrivileges) {
        List<VTable> tables = ShowCommandsHelper.getTables(SQL.Operation.SHOW_MEMORY, user, tableName, bypassPrivileges);
        List<VTable> allTables = ShowCommandsHelper.getAllTables();
        if (StringUtils.isNotEmpty(tableName)) {
            allTables = tables;
        }
        // An empty list gives no partitions, so only the summary is sent.
        ListUtils.partition(tables, MAX_VTABLES_PER_MESSAGE)
                .stream()
                .map(vTables -> buildShowMemoryVTableResponse(requestId, vTables))
                .forEach(response -> NetworkService.instance().sendToNode(nodeId, response));
        // The summary is sent after all vtable batches, and the master marks this node finished
        // when it receives it.
        NetworkService.instance().sendToNode(nodeId, buildShowMemorySummaryResponse(requestId, allTables));
    }

    private static ShowMemoryVTableResponse buildShowMemoryVTableResponse(int requestId, List<VTable> vTables) {
        ShowMemoryVTableResponse.Builder builder = ShowMemoryVTableResponse.newBuilder().setRequestUniqueId(requestId);
        vTables.stream()
                .map(ShowMemoryNodeOperation::buildVTableInfo)
                .forEach(builder::addVTables);
        return builder.build();
    }

    private static VTableInfo buildVTableInfo(VTable vTable) {
        VTableInfo.Builder builder = VTableInfo.newBuilder()
                .setFullName(vTable.getFullName())
                .setDictionariesMemorySize(vTable.getDictionaries().getMemorySize());
        // Index entries are sorted by name, so rows appear in name order within each vtable.
        vTable.getTables()
                .stream()
                .sorted(Comparator.comparing(Table::getName))
                .map(table -> buildTableInfo(vTable, table))
                .forEach(builder::addTables);

        return builder.build();
    }

    /**
     * An index missing from a memory map is reported with 0 for that value.
     */
    private static TableInfo buildTableInfo(VTable vTable, Table table) {
        TableMemory memory = vTable.getMemory();
        String tableName = table.getName();
        return TableInfo.newBuilder()
                .setName(tableName)
                .setOnError(table.hasFlag(Table.Flag.ON_ERROR))
                .setCount(memory.getCountByIndex().getOrDefault(tableName, 0L))
                .setMemory(memory.getMemoryByIndex().getOrDefault(tableName, 0L))
                .setBucketSize(memory.getBucketSizeByIndex().getOrDefault(tableName, 0L))
                .build();
    }

    /**
     * The totals are plain sums over the vtables. allIndexesLoaded starts true and stays true for
     * an empty collection or for vtables with no indexes. Each reduce is seeded with the running
     * flag, so one unloaded or on-error index in an earlier vtable keeps it false. For example,
     * vtables with indexes [loaded, loaded] and [not loaded] end with false.
     */
    private static ShowMemorySummaryResponse buildShowMemorySummaryResponse(int requestId, Collection<VTable> allVTables) {
        long totalCount = 0;
        long totalMemorySize = 0;
        long totalDictionarySize = 0;
        long totalBucketSize = 0;
        boolean allIndexesLoaded = true;
        boolean atLeastOneIndexOnError = false;
        for (VTable vTable : allVTables) {
            TableMemory memory = vTable.getMemory();
            totalCount += memory.getCount();
            totalMemorySize += memory.getMemorySize();
            totalDictionarySize += vTable.getDictionaries().getMemorySize();
            totalBucketSize += memory.getBucketSize();
            allIndexesLoaded = vTable.getTables()
                    .stream()
                    .map(table -> table.isLoaded() && !table.isOnError())
                    .reduce(allIndexesLoaded, (loaded1, loaded2) -> loaded1 && loaded2);
            atLeastOneIndexOnError = vTable.getTables()
                    .stream()
                    .map(Table::isOnError)
                    .reduce(atLeastOneIndexOnError, (onError1, onError2) -> onError1 || onError2);
        }
        return ShowMemorySummaryResponse.newBuilder()
                .setRequestUniqueId(requestId)
                .setTotalCount(totalCount)
                .setTotalMemorySize(totalMemorySize)
                .setTotalDictionarySize(totalDictionarySize)
                .setTotalBucketSize(totalBucketSize)
                .setAllIndexesLoaded(allIndexesLoaded)
                .setAtLeastOneIndexOnError(atLeastOneIndexOnError)
                .build();
    }
}
