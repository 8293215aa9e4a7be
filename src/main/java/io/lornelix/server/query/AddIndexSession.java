/*
 * Streams rows for an add-index operation to the nodes that must store them. Rows arrive through
 * insertRow on the caller's thread or through insertRowFromExternal, which queues each row on the
 * InsertManager executor. Both paths go through the InsertRowsHelper, which is given this session
 * as its output, so sendInsert is where records are written. sendInsert opens one add-index stream
 * per target node on first use, appends a record, and counts records per node. Queued external
 * rows must finish through waitForAllInsertRowFromExternalTasks before close, because close shuts
 * every node stream.
 */
package io.lornelix.server.query;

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

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import org.apache.commons.io.IOUtils;

class AddIndexSession implements InsertRowsHelper.InsertRowsOutput {

    /**
     * One stream session per node id, created on first insert for that node; the map is concurrent
     * because external inserts run on InsertManager threads.
     */
    private final Map<Integer, NodeSession> nodeSessions = new ConcurrentHashMap<>();
    /**
     * Number of records written to each node, handed to callers through submittedInsertCounters().
     */
    private final Map<Integer, AtomicLong> submittedInsertCounters = new ConcurrentHashMap<>();
    private final InsertRowsHelper insertRowsHelper = new InsertRowsHelper(this);
    /**
     * Counts external insert tasks that are queued or still running.
     */
    private final TaskCompletionLatch insertRowFromExternalTaskLatch = new TaskCompletionLatch();
    private final int masterNodeId;
    /**
     * Checked before each queued external insert and on each pass of the wait loop, so a killed
     * query stops doing work.
     */
    private final BooleanSupplier isKilledFunction;

    AddIndexSession(int masterNodeId, BooleanSupplier isKilledFunction) {
        this.masterNodeId = masterNodeId;
        this.isKilledFunction = isKilledFunction;
    }

    Map<Integer, AtomicLong> submittedInsertCounters() {
        return submittedInsertCounters;
    }

    void insertRow(
        PreJoinSession session, VTable vTable, Table table, Object[] row, long nbRows, int requestId, ValueConverter vc) throws IOException {
        insertRowsHelper.insertRow(session, vTable, table, row, nbRows, requestId, vc);
    }

    void insertRowFromExternal(
        PreJoinSession session, VTable vTable, Table table, Object[] row, Object[] aggregates, Object[] countDistinct,
        Client.LineInsertContext ctx, int requestId, ValueConverter vc) throws InterruptedException {
        // Incremented before the task is submitted, so a waiter never sees zero pending while this
        // row is still queued.
        insertRowFromExternalTaskLatch.incrementPendingTask();
        InsertManager.execute(() -> {
            try {
                // A killed query skips the row, but the finally block still decrements the latch.
                if (!isKilledFunction.getAsBoolean()) {
                    try {
                        insertRowsHelper.insertRow(session, vTable, table, row, aggregates, countDistinct, requestId, vc);
                    } catch (Exception e) {
                        // Insert failures are stored on the line context instead of thrown,
                        // because the exception would otherwise stay on the executor thread.
                        ctx.setException(e);
                    }
                }
            } finally {
                insertRowFromExternalTaskLatch.decrementPendingTask();
            }
        });
    }

    @Override
    public void sendInsert(
        VTable vTable, Table table, Object[] aggregates, Object[] countDistinct, long nbRows, int requestId, ValueConverter vc, Object[] dims,
        Object[] values, int iPart, int iNode, boolean isMap) throws IOException {
        String schemaName = vTable.getSchema().getName();
        String vtableName = vTable.getName();
        String tableName = table.getName();
        nodeSession(iNode, schemaName, vtableName, tableName, requestId)
            .sendInsert(iPart, dims, values, aggregates, countDistinct, nbRows);
        // Counted only after the record is written; if the write throws, the node's counter does
        // not move.
        submittedInsertCounters.computeIfAbsent(iNode, (unused) -> new AtomicLong()).incrementAndGet();
    }

    private NodeSession nodeSession(int inode, String schema, String vtable, String table, int requestId) {
        // The stream is opened once per node, so the schema, vtable, table and request id of the
        // first call for a node are the ones passed to openAddIndexStream; later calls reuse that
        // stream whatever their arguments.
        return nodeSessions.computeIfAbsent(inode, (nodeId) -> {
            final Channel channel = ChannelsManager.instance().getNodeChannel(nodeId);
            final OutputStream outputStream = OutputStreamService.instance().openAddIndexStream(channel, requestId, masterNodeId, schema, vtable, table);
            return new NodeSession(outputStream);
        });
    }

    void waitForAllInsertRowFromExternalTasks() throws InterruptedException {
        // Each pass waits up to 100 for all tasks, so a kill is noticed while tasks remain; the
        // loop ends when every task has completed or the query is killed.
        while (!isKilledFunction.getAsBoolean()) {
            if (insertRowFromExternalTaskLatch.awaitAllCompleted(100)) {
                break;
            }
        }
    }

    void close() {
        // closeQuietly ignores close errors, so one failing node stream does not stop the others
        // from closing; closing the data stream flushes its buffered records first.
        nodeSessions.values().forEach(IOUtils::closeQuietly);
    }

    private static class NodeSession implements Closeable {
        private final DataOutputStream dataOutputStream;

        NodeSession(OutputStream outputStream) {
            // Buffered, so records reach the node stream only when the buffer fills or close
            // flushes it.
            dataOutputStream = new DataOutputStream(new BufferedOutputStream(outputStream));
        }

        /**
         * Synchronized because several external tasks can write to the same node, and each record
         * must be written whole: marker byte 1, partition int, dims, values, aggregates and
         * count-distinct arrays, then the row count as a long.
         */
        private synchronized void sendInsert(
            int ipart, Object[] dims, Object[] values,
            Object[] aggregates, Object[] countDistinct, long nbRows) throws IOException {
            dataOutputStream.write(1);
            dataOutputStream.writeInt(ipart);
            ValueConverter.write(dataOutputStream, dims);
            ValueConverter.write(dataOutputStream, values);
            ValueConverter.write(dataOutputStream, aggregates);
            ValueConverter.write(dataOutputStream, countDistinct);
            dataOutputStream.writeLong(nbRows);
        }

        @Override
        public void close() throws IOException {
            dataOutputStream.close();
        }
    }
}
