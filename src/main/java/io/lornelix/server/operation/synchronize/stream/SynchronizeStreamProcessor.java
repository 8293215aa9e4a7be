/*
 * processStream reads records until end of stream and queues each one on the insert pool. It then
 * waits for all queued tasks and sends the master node the number of records read. The reader
 * thread and the pool tasks share the exception field: tasks set it on failure, the reader
 * rethrows it between records and while waiting. handleError is a separate path that reports a
 * failure message instead of a summary.
 */
package io.lornelix.server.operation.synchronize.stream;

import io.lornelix.KillQueryManager;
import io.lornelix.Table;
import io.lornelix.ValueConverter;
import io.lornelix.exception.IndexTooBigException;
import io.lornelix.server.NodeServer;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.message.SynchronizeExecutedInsertsSummary;
import io.lornelix.server.net.message.SynchronizeInsertsExecutionError;
import io.lornelix.server.operation.IndexResolver;
import io.lornelix.server.operation.kill_query.KillQueryMasterOperation;
import io.lornelix.util.TaskCompletionLatch;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.commons.io.input.CountingInputStream;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads a synchronize stream sent by the master node, executes its inserts on the local insert pool and
 * reports the executed insert count back to the master node.
 */
public class SynchronizeStreamProcessor {

    private static final Logger LOGGER = LogManager.getLogger(SynchronizeStreamProcessor.class);

    /**
     * Incremented on the reader thread before each task is submitted and decremented in the task's
     * finally block, so awaiting it covers every submitted task.
     */
    private final TaskCompletionLatch taskCompletionLatch = new TaskCompletionLatch();
    private final int requestId;
    private final int masterNodeId;
    private final IndexResolver indexResolver;
    /**
     * Volatile so the reader thread sees a task's failure; a later failure overwrites an earlier
     * one.
     */
    private volatile Exception exception;

    public SynchronizeStreamProcessor(int requestId, int masterNodeId, String schema, String vtable,
                                      Map<Integer, String> nodeTableNameMap) {
        this.requestId = requestId;
        this.masterNodeId = masterNodeId;
        this.indexResolver = new IndexResolver(schema, vtable, nodeTableNameMap);
    }

    public void processStream(InputStream inputStream) throws Exception {
        // Counts records read and submitted, not inserts that completed.
        long executedInsertCount = 0;

        try (CountingInputStream countingInputStream = new CountingInputStream(new BufferedInputStream(inputStream))) {
            try (DataInputStream dataInputStream = new DataInputStream(countingInputStream)) {
                // One tag byte opens each record and is discarded here unchecked; -1 means the
                // sender closed the stream.
                while (-1 != dataInputStream.read()) {
                    // A killed request returns at once, without waiting for queued tasks or
                    // sending a summary.
                    if (KillQueryManager.getInstance().isKilled(requestId)) {
                        return;
                    }
                    // Checked before each record, so an earlier task's failure stops reading
                    // early.
                    if (null != exception) {
                        throw exception;
                    }
                    processOneLine(countingInputStream, dataInputStream);
                    executedInsertCount++;
                }
            }
        }

        // Polls every 100 ms so a task failure is rethrown without waiting for the remaining
        // tasks.
        while (!taskCompletionLatch.awaitAllCompleted(100L)) {
            if (null != exception) {
                throw exception;
            }
        }

        sendSynchronizeInsertRowSummary(executedInsertCount);
    }

    private void processOneLine(CountingInputStream countingInputStream,
                                DataInputStream dataInputStream) throws IOException, InterruptedException {
        // The reset comes after the tag byte was read, so the count covers only this record's
        // fields.
        countingInputStream.resetByteCount();
        int tableId = dataInputStream.readInt();
        Table table = indexResolver.resolveIndex(tableId);
        int ipart = dataInputStream.readInt();
        Object[] dims = ValueConverter.read(dataInputStream);
        Object[] vals = ValueConverter.read(dataInputStream);
        Object[] rawaggs = ValueConverter.read(dataInputStream);
        Object[] rawcnts = ValueConverter.read(dataInputStream);
        // Empty arrays mean none and are passed on as null.
        Object[] aggs = rawaggs.length == 0 ? null : rawaggs;
        Object[] cnts = rawcnts.length == 0 ? null : rawcnts;
        long nbrows = dataInputStream.readLong();

        // The record's byte size serves as the memory estimate for the insert pool, capped at
        // Integer.MAX_VALUE because the count is a long.
        int memoryUsed = (int) Math.min(Integer.MAX_VALUE, countingInputStream.getByteCount());
        insertRow(memoryUsed, ipart, table, dims, vals, aggs, cnts, nbrows);
    }

    private void insertRow(int memoryUsed, int ipart, Table table, Object[] dims, Object[] vals, Object[] aggs,
                           Object[] cnts, long nbrows) throws InterruptedException {
        // Incrementing before submission keeps the latch from reaching zero before the task is
        // counted.
        taskCompletionLatch.incrementPendingTask();
        NodeServer.executeOnInsertPool(() -> {
            try {
                // Once any task has failed, later tasks skip the insert but still release the
                // latch.
                if (null == exception) {
                    NodeServer.executeInsert(ipart, table, dims, vals, aggs, cnts, nbrows, requestId);
                }
            } catch (IOException | InterruptedException | RuntimeException e) {
                exception = e;
                // An oversized index also triggers a kill of the whole request, with reason
                // INDEX_TOO_BIG.
                if (e instanceof IndexTooBigException) {
                    KillQueryManager.KillContext killContext = new KillQueryManager.KillContext(requestId,
                            KillQueryManager.KillReason.INDEX_TOO_BIG, exception.getMessage(),
                            table.getVTable().getFullName());
                    KillQueryMasterOperation.execute(killContext);
                    LOGGER.error("Index '{}' from table '{}' is too big. Sending a kill on the current request.",
                            table.getName(), table.getVTable().getFullName(), exception);
                }
            } finally {
                // Runs even when the catch does not match, so the reader never waits forever on
                // this task.
                taskCompletionLatch.decrementPendingTask();
            }
        }, memoryUsed);
    }

    private void sendSynchronizeInsertRowSummary(long executedInsertCount) throws Exception {
        // Catches a failure that happened after the last latch poll, so no summary is sent for a
        // failed run.
        if (null != exception) {
            throw exception;
        }
        SynchronizeExecutedInsertsSummary summary = SynchronizeExecutedInsertsSummary.newBuilder()
                .setRequestUniqueId(requestId)
                .setExecutedInsertCount(executedInsertCount).build();
        NetworkService.instance().sendToNode(masterNodeId, summary);
    }

    /**
     * Sends the master node a message built from the exception's simple class name and its
     * message; it does not rethrow.
     */
    public void handleError(Exception exception) {
        SynchronizeInsertsExecutionError.Builder builder = SynchronizeInsertsExecutionError.newBuilder()
                .setRequestUniqueId(requestId)
                .setErrorMessage(String.format("Error during SYNCHRONIZE (%s: %s)", exception.getClass().getSimpleName(), exception.getMessage()));
        NetworkService.instance().sendToNode(masterNodeId, builder.build());
    }
}
