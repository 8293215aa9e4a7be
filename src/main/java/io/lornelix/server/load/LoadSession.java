/*
 * Sends loaded rows on to nodes. insertRow queues one InsertManager task per physical table of the
 * virtual table. Each task hands that table's extracted line to InsertRowsHelper, which calls back
 * sendInsert with the target node and part. sendInsert creates one session per node, either local
 * or a remote output stream, on first use and counts the inserts submitted to each node. Callers
 * wait with waitForAllInsertRowTasks, and close then closes every node session.
 */
package io.lornelix.server.load;

import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.ValueConverter;
import io.lornelix.joins.PreJoinSession;
import io.lornelix.joins.PreJoinSessions;
import io.lornelix.server.Client;
import io.lornelix.server.InsertManager;
import io.lornelix.server.InsertRowsHelper;
import io.lornelix.server.net.ChannelsManager;
import io.lornelix.server.net.stream.output.OutputStreamService;
import io.lornelix.util.TaskCompletionLatch;
import io.netty.channel.Channel;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;

/**
 * Manages and execute the insert rows, filtering by node and part
 * Send the rows to one or multiple remote nodes or locally, using the {@link InsertRowsHelper} to dispatch
 * the rows to a NodeSession per node.
 */
class LoadSession implements InsertRowsHelper.InsertRowsOutput {

    /**
     * The per-node target of inserts; close() on the load session closes each one.
     */
    interface NodeSession extends Closeable {

        void sendInsert(Table table, int tableId, int ipart, Object[] dims, Object[] values, Object[] aggregates, Object[] countDistinct, long nbRows) throws IOException;

    }

    /**
     * Holds one session per node id, created on first use and reused for the rest of the load; it
     * is concurrent because insert tasks run through InsertManager.
     */
    private final Map<Integer /* nodeId */, NodeSession> nodeSessions = new ConcurrentHashMap<>();
    /**
     * Counts the sendInsert calls made for each node, exposed through submittedInsertCounters().
     */
    private final Map<Integer /* nodeId */, AtomicLong> submittedInsertCounters = new ConcurrentHashMap<>();
    private final InsertRowsHelper insertRowsHelper = new InsertRowsHelper(this);

    private final TaskCompletionLatch insertRowTaskLatch = new TaskCompletionLatch();
    private final DataLoader dataLoader;
    private final Map<Integer, String> tableNames;
    private final Map<String, Integer> tableIds;
    private PreJoinSession preJoinSession = PreJoinSessions.emptyPreJoinContexts();

    LoadSession(DataLoader dataLoader, Collection<Table> tables) {
        this.dataLoader = dataLoader;
        this.tableNames = buildTableNameMap(tables);
        // Builds the reverse of tableNames, so tables [a, b] give {0:a, 1:b} and {a:0, b:1};
        // duplicate table names make Collectors.toMap throw IllegalStateException.
        this.tableIds = tableNames.entrySet().stream().collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey));
    }

    private static Map<Integer, String> buildTableNameMap(Collection<Table> tables) {
        Map<Integer, String> map = new HashMap<>();
        int i = 0;

        for (Table table : tables) {
            map.put(i++, table.getName());
        }
        return map;
    }

    Map<Integer /* nodeId */, AtomicLong> submittedInsertCounters() {
        return submittedInsertCounters;
    }

    void setPreJoinContext(PreJoinSession preJoinSession) {
        this.preJoinSession = preJoinSession;
    }

    void insertRow(VTable vTable, Object[] row, int requestId, Client.LineInsertContext ctx) throws Exception {
        ctx.checkException();
        // Virtual tables with fewer than five tables use the plain converter; five or more use the
        // cached one.
        ValueConverter vc = vTable.getTables().size() < 5 ? ctx.getConverter() : ctx.getCached();

        for (Table table : vTable.getTables()) {
            insertTableRow(vTable, table, row, requestId, vc);
        }
    }

    private void insertTableRow(VTable vTable, Table table, Object[] row, int requestId, ValueConverter valueConverter) throws InterruptedException {
        // The counter goes up before the task is submitted and down in finally, so every queued
        // task is counted, whether it inserts, fails or is skipped.
        insertRowTaskLatch.incrementPendingTask();
        InsertManager.execute(() -> {

            try {
                // Tasks that run after the loader has stopped finish without inserting.
                if (dataLoader.isAlive()) {
                    try {
                        // Each call carries a single row (count 1): the slice of the full row that
                        // belongs to this table.
                        insertRowsHelper.insertRow(preJoinSession, vTable, table, table.extractLine(row), 1, requestId, valueConverter);
                    } catch (Exception e) {
                        dataLoader.doError(e);
                    }
                }
            } finally {
                insertRowTaskLatch.decrementPendingTask();
            }
        });
    }

    @Override
    public void sendInsert(VTable vTable, Table table, Object[] aggregates, Object[] countDistinct, long nbRows, int requestId, ValueConverter vc, Object[] dims, Object[] values, int iPart, int iNode, boolean isMap) throws IOException {
        String schemaName = vTable.getSchema().getName();
        String vtableName = vTable.getName();
        String tableName = table.getName();
        // Looks up by table name; a table missing from the constructor's collection yields null,
        // and unboxing it throws.
        int tableId = tableIds.get(tableName);
        nodeSession(iNode, schemaName, vtableName, requestId).sendInsert(table, tableId, iPart, dims, values, aggregates, countDistinct, nbRows);
        // The counter grows only after the node session's sendInsert returns normally.
        submittedInsertCounters.computeIfAbsent(iNode, unused -> new AtomicLong()).incrementAndGet();
    }

    private NodeSession nodeSession(int inode, String schema, String vtable, int requestId) {
        // computeIfAbsent creates the session once per node; the schema, virtual table and
        // requestId of that node's first call are used for its whole stream.
        return nodeSessions.computeIfAbsent(inode, nodeId -> {
            int masterNodeId = dataLoader.getMasterNodeId();
            String path = dataLoader.getContext().getPath();

            // When the target is this process's own node, inserts run locally with no network
            // stream.
            if (nodeId == Client.get().getNodeIdentifier()) {
                return new LocalNodeSession(requestId, masterNodeId, path);
            }

            Channel channel = ChannelsManager.instance().getNodeChannel(nodeId);
            OutputStream outputStream = OutputStreamService.instance().openLoadStream(channel, requestId, path, masterNodeId, schema, vtable, tableNames);
            return new RemoteNodeSession(outputStream);
        });
    }

    void waitForAllInsertRowTasks() throws InterruptedException {
        // Waits in slices of 100 so that a loader which stops being alive ends the wait even with
        // tasks still pending.
        while (dataLoader.isAlive() && !insertRowTaskLatch.awaitAllCompleted(100)) {
            //Wait
        }
    }

    void close() {
        // closeQuietly suppresses an IOException from one session, so the remaining sessions are
        // still closed.
        nodeSessions.values().forEach(IOUtils::closeQuietly);
    }
}
