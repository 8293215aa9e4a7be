package io.lornelix.server.operation.synchronize.stream;

import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.ValueConverter;
import io.lornelix.joins.PreJoinSession;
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

/**
 * Runs fetched stream rows through the local insert pool on the master and routes each resulting
 * insert to one session per target node, local or remote. Failures on pool threads are kept in
 * fetchStreamResult and rethrown on the caller's thread.
 */
class FetchStreamSession implements InsertRowsHelper.InsertRowsOutput, AutoCloseable {

    /**
     * Both maps are filled through computeIfAbsent, so racing callers still get exactly one
     * session and one counter per node id.
     */
    private final Map<Integer, NodeSession> nodeSessions = new ConcurrentHashMap<>();
    /**
     * Number of inserts handed to each node's session, keyed by node id; a send that throws is not
     * counted.
     */
    private final Map<Integer, AtomicLong> submittedInsertCounters = new ConcurrentHashMap<>();

    /**
     * Insert helper for master node.
     */
    private final InsertRowsHelper insertRowsHelper = new InsertRowsHelper(this);
    private final TaskCompletionLatch insertRowTaskLatch = new TaskCompletionLatch();

    private final FetchStreamResult fetchStreamResult = new FetchStreamResult();

    private final int requestId;
    private final int masterNodeId;
    private final Map<Integer, String> tableNames;
    private final Map<String, Integer> tableIds;
    private final PreJoinSession preJoinSession;

    FetchStreamSession(int requestId, int masterNodeId, Collection<Table> tables, PreJoinSession preJoinSession) {
        this.requestId = requestId;
        this.masterNodeId = masterNodeId;
        // Table ids are positions in the iteration order of tables, e.g. [A, B] gives 0→A, 1→B,
        // and tableIds is the inverse (A→0, B→1). Duplicate table names make Collectors.toMap
        // throw IllegalStateException.
        this.tableNames = buildTableNameMap(tables);
        this.tableIds = tableNames.entrySet().stream().collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey));
        this.preJoinSession = preJoinSession;
    }

    /**
     * This same id map is passed to openSynchronizeStream, so the receiving node resolves a
     * tableId to the same name as here.
     */
    private static Map<Integer, String> buildTableNameMap(Collection<Table> tables) {
        Map<Integer, String> map = new HashMap<>();
        int i = 0;
        for (Table t : tables) {
            map.put(i++, t.getName());
        }
        return map;
    }

    Map<Integer, AtomicLong> submittedInsertCounters() {
        return submittedInsertCounters;
    }

    FetchStreamResult fetchStreamResult() {
        return fetchStreamResult;
    }

    /////////////////////////////////////////////////////////////////////////////////////
    // Insert incoming rows for local execution of node.
    /////////////////////////////////////////////////////////////////////////////////////

    void insertRow(VTable vTable, Object[] line, Client.LineInsertContext ctx) throws Exception {
        // Fail fast once any pool task has failed, before queuing more work for this row.
        if (fetchStreamResult.hasError()) {
            throw new IOException("Unexpected error while inserting rows", fetchStreamResult.error());
        }
        // Below five tables the context converter is used, from five up the cached one; e.g. 4
        // tables uses getConverter().
        ValueConverter valueConverter = vTable.getTables().size() < 5 ? ctx.getConverter() : ctx.getCached();
        // One pool task per table, so a line for a VTable with three tables queues three inserts.
        for (Table table : vTable.getTables()) {
            insertTableRow(vTable, table, line, valueConverter);
        }
    }

    /**
     * Send the given row to the local insert pool, so that its insertion is computed locally on the master node.
     *
     * @param vTable         The table targeted.
     * @param table          The fact table where oneLine will be inserted into.
     * @param oneLine        The row to insert.
     * @param valueConverter The object converter.
     * @throws InterruptedException if interrupted while registering the pending insert task
     */
    private void insertTableRow(VTable vTable, Table table, Object[] oneLine, ValueConverter valueConverter)
            throws InterruptedException {
        // Counted before submitting, so the latch can never reach zero while this task is queued
        // but not yet counted.
        insertRowTaskLatch.incrementPendingTask();
        InsertManager.execute(() -> {
            try {
                insertRowsHelper.insertRow(preJoinSession, vTable, table, table.extractLine(oneLine), 1L, requestId, valueConverter);
            } catch (Exception exception) {
                // Thrown errors cannot reach the caller from a pool thread; they surface at the
                // next insertRow or waitForAllInsertRowTasks.
                fetchStreamResult.setError(exception);
            } finally {
                // Released in finally so a failing task still lets the latch complete.
                insertRowTaskLatch.decrementPendingTask();
            }
        });
    }

    @Override
    public void sendInsert(VTable vTable, Table aggregateTable, Object[] aggs, Object[] countDistinctValues,
                           long nbDuplicates, int requestId, ValueConverter valueConverter, Object[] dims, Object[] vals,
                           int ipart, int nodeId, boolean doSync) throws IOException {
        String schema = vTable.getSchema().getName();
        String vtable = vTable.getName();
        String tableName = aggregateTable.getName();
        // A name absent from tableIds yields null, and unboxing it into int throws
        // NullPointerException.
        int tableId = tableIds.get(tableName);
        NodeSession nodeSession = nodeSession(nodeId, schema, vtable, requestId);
        nodeSession.sendInsert(aggregateTable, tableId, ipart, dims, vals, aggs, countDistinctValues, nbDuplicates);
        submittedInsertCounters.computeIfAbsent(nodeId, n -> new AtomicLong()).incrementAndGet();
    }

    /**
     * The session is created on the first call for a node; the stream is opened with that call's
     * schema, vtable and requestId and reused afterwards.
     */
    private NodeSession nodeSession(int inode, String schema, String vtable, int requestId) {
        //Returns a 'local' session if insert executed locally, otherwise returns a remote session.
        return nodeSessions.computeIfAbsent(inode, nodeId -> {
            // The current node executes inserts directly instead of streaming to itself.
            if (nodeId == Client.get().getNodeIdentifier()) {
                return new LocalNodeSession(requestId, masterNodeId);
            }
            Channel channel = ChannelsManager.instance().getNodeChannel(nodeId);
            OutputStream outputStream = OutputStreamService.instance()
                    .openSynchronizeStream(channel, requestId, masterNodeId, schema, vtable, tableNames);
            return new RemoteNodeSession(outputStream);
        });
    }

    /**
     * Waits in short slices (100L per call) so a task error is thrown without waiting for every
     * pending task.
     */
    void waitForAllInsertRowTasks() throws InterruptedException, IOException {
        while (true) {
            if (fetchStreamResult.hasError()) {
                throw new IOException("Unexpected error while inserting rows", fetchStreamResult.error());
            }
            if (insertRowTaskLatch.awaitAllCompleted(100L)) {
                if (fetchStreamResult.hasError()) {
                    throw new IOException("Unexpected error while inserting rows", fetchStreamResult.error());
                }
                return;
            }
        }
    }

    @Override
    public void close() throws IOException {
        // Every session is closed; the first exception is rethrown once all have been tried.
        IOException firstError = null;
        for (NodeSession nodeSession : nodeSessions.values()) {
            try {
                nodeSession.close();
            } catch (IOException e) {
                if (firstError == null) {
                    firstError = e;
                } else {
                    firstError.addSuppressed(e);
                }
            }
        }
        if (firstError != null) {
            throw firstError;
        }
    }

    interface NodeSession extends Closeable {

        /**
         * Send the result of the aggregation (identified by the given parameter). The method should be implemented in
         * sub-class to either directly insert the result to the given table when the insert is real local (on the
         * current node), or write it into a raw stream and send it to a remote node for insert.
         *
         * @param table         The fact table where oneLine will be inserted into.
         * @param tableId       The identifier of the table within this session.
         * @param ipart         The index of the partition used to compute the given row.
         * @param dims          dims array of the row to be inserted.
         * @param values        The values to be inserted into the table.
         * @param aggs          The aggs associated to the line.
         * @param countDistinct Then count distinct values associated to the line.
         * @param nbRows        The number of same rows linked to this line.
         * @throws IOException if the sending was not properly done.
         */
        void sendInsert(Table table, int tableId, int ipart, Object[] dims, Object[] values, Object[] aggs,
                        Object[] countDistinct, long nbRows) throws IOException;
    }
}
