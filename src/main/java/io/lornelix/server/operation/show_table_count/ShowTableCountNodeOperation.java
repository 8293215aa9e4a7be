/*
 * Answers a master's SHOW TABLECOUNT request on each node. Work is moved onto a pool thread, the
 * tables matching user, name filter and privilege bypass are collected, and their statistics go
 * back to the requesting node in chunks of at most 100 tables. A single end response follows the
 * chunks. Dimension tables are reported only when this host is the primary master. A table with an
 * alias is reported a second time under that alias.
 */
package io.lornelix.server.operation.show_table_count;

import io.lornelix.VTable;
import io.lornelix.monitor.services.memory.ShowCommandsHelper;
import io.lornelix.server.Cluster;
import io.lornelix.server.NodeServer;
import io.lornelix.server.events.CompactTableNotification;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.ShowTableCountChunkResponse;
import io.lornelix.server.net.message.ShowTableCountEndResponse;
import io.lornelix.server.net.message.ShowTableCountRequest;
import io.lornelix.tree.SQL;

import java.util.List;
import java.util.stream.Stream;

import org.apache.commons.collections4.ListUtils;

/**
 * Operation executed on the nodes of the cluster.
 */
public class ShowTableCountNodeOperation {

    /**
     * Constant indicating the maximum number of vTable to be sent per message.
     */
    private static final int MAX_VTABLES_PER_MESSAGE = 100;

    /**
     * Executes the query on one of the cluster's node.
     *
     * @param nodeId  the node identifier the responses are sent to.
     * @param request the request message.
     */
    @NetMessageHandler
    public static void execute(final int nodeId, final ShowTableCountRequest request) {
        // Get information
        NodeServer.executeOnPool(() ->
                doExecute(nodeId, request.getRequestUniqueId(), request.getUser(), request.getTableName(), request.getBypassPrivileges()));
    }

    /**
     * Runs on a NodeServer pool thread rather than the network handler thread.
     */
    private static void doExecute(final int nodeId,
                                  final int requestId,
                                  final String user,
                                  final String tableName,
                                  final boolean bypassPrivileges) {
        // Get VTables and send one response per message containing max 'MAX_VTABLES_PER_MESSAGE' Vtables
        final List<VTable> allVTables = ShowCommandsHelper.getTables(SQL.Operation.SHOW_TABLECOUNT, user, tableName, bypassPrivileges);
        // Partitioning 250 tables yields chunks of 100, 100 and 50. With no tables, no chunk is
        // sent and only the end response goes out.
        ListUtils.partition(allVTables, MAX_VTABLES_PER_MESSAGE).stream()
                .map(vTables -> buildShowTableCountChunkResponse(requestId, vTables))
                .forEach(response -> NetworkService.instance().sendToNode(nodeId, response));

        // When all subquery chunk has been sent, acknowledge end
        final ShowTableCountEndResponse showTableCountEndResponse = buildShowTableCountEndResponse(requestId);
        // This is sent after every chunk send has been issued, and the master counts this node as
        // done when it arrives.
        NetworkService.instance().sendToNode(nodeId, showTableCountEndResponse);
    }

    /**
     * Filtering happens after partitioning, so a chunk may carry fewer than 100 entries or none at
     * all. Alias duplication can bring it up to 200.
     */
    private static ShowTableCountChunkResponse buildShowTableCountChunkResponse(final int requestId, final List<VTable> vTables) {
        final ShowTableCountChunkResponse.Builder builder = ShowTableCountChunkResponse.newBuilder().setRequestUniqueId(requestId);
        vTables.stream()
                .filter(ShowTableCountNodeOperation::isVTableValid)
                .flatMap(ShowTableCountNodeOperation::buildVTableInfo)
                .forEach(builder::addVtables);
        return builder.build();
    }

    private static boolean isVTableValid(final VTable vTable) {
        // Non-dimension tables always pass, while dimension tables pass only on the primary master
        // host.
        return !vTable.isDimensionTable() || Cluster.getInstance().getHost().isPrimaryMaster();
    }

    private static Stream<ShowTableCountChunkResponse.VTableInfo> buildVTableInfo(final VTable vTable) {
        // Counts come from this node's memory only; the compaction flag is true whenever
        // CompactTableNotification.checkSize returns non-null.
        final ShowTableCountChunkResponse.VTableInfo vTableInfo = ShowTableCountChunkResponse.VTableInfo.newBuilder()
                .setSchemaName(vTable.getSchema().getName())
                .setTableName(vTable.getName())
                .setRowCount(vTable.getMemory().getNodeRowCount())
                .setTableType(vTable.getTableType().toString())
                .setAnalyzerMode(vTable.getSmartOptimizer())
                .setNeedCommit(vTable.getMemory().needCommit())
                .setLinesAfterCommit(vTable.getMemory().getCurrentNbLines())
                .setIndexNeedCompaction(CompactTableNotification.checkSize(vTable) != null)
                .setDeletedLines(vTable.getMemory().getAllDeletedRows())
                .setIndexLines(vTable.getMemory().getAllIndexesRows())
                .build();

        // Also report the table under its alias name
        String aliasName = vTable.getAliasName();
        if (null == aliasName) {
            return Stream.of(vTableInfo);
        }

        // This is a copy with only the table name changed, so the master keys it separately under
        // schema plus alias and sums it apart.
        final ShowTableCountChunkResponse.VTableInfo vTableInfoAlias = vTableInfo.toBuilder()
                .setTableName(aliasName)
                .build();

        return Stream.of(vTableInfo, vTableInfoAlias);
    }

    private static ShowTableCountEndResponse buildShowTableCountEndResponse(final int requestId) {
        return ShowTableCountEndResponse.newBuilder().setRequestUniqueId(requestId).build();
    }
}
