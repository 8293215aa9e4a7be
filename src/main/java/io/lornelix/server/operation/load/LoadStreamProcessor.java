/*
 * Reads a binary stream of prepared insert records on a node and runs each record on the insert
 * pool. When done, it reports to the master node how many records were handled. processStream
 * reads one marker byte per record; processOneLine decodes the record, and insertRow submits it
 * while a TaskCompletionLatch counts the pending tasks. The first insert failure lands in a
 * volatile field shared by the reading thread and the pool threads. The reader checks that field
 * between records and while waiting, then rethrows it. handleError is the separate path that
 * reports a failure to the master.
 */
package io.lornelix.server.operation.load;

import io.lornelix.KillQueryManager;
import io.lornelix.Table;
import io.lornelix.ValueConverter;
import io.lornelix.exception.IndexTooBigException;
import io.lornelix.server.NodeServer;
import io.lornelix.server.load.FileLoadStatus;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.message.LoadExecutedInsertsSummary;
import io.lornelix.server.net.message.LoadInsertsExecutionError;
import io.lornelix.server.operation.IndexResolver;
import io.lornelix.util.TaskCompletionLatch;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.commons.io.input.CountingInputStream;

public class LoadStreamProcessor {
    /**
     * The count goes up before each submission and down in the task's finally block, so waiting on
     * the latch covers every submitted insert, including those that fail or are skipped.
     */
    private final TaskCompletionLatch taskCompletionLatch = new TaskCompletionLatch();
    private final int requestId;
    private final String path;
    private final int masterNodeId;
    private final IndexResolver indexResolver;
    /**
     * Written by insert-pool threads and read by the stream thread; volatile makes a write visible
     * without locking. If several tasks fail, the last write is the one that remains.
     */
    private volatile Exception exception;

    public LoadStreamProcessor(int requestId, String path, int masterNodeId,
                               String schemaName, String tableName,
                               Map<Integer, String> indexNames) {
        this.requestId = requestId;
        this.path = path;
        this.masterNodeId = masterNodeId;
        // Turns the index ids read from the stream into tables of the given schema and table. It
        // is built once per stream.
        this.indexResolver = new IndexResolver(schemaName, tableName, indexNames);
    }

    public void processStream(InputStream inputStream) throws Exception {
        long executedInsertCount = 0;
        // The CountingInputStream is kept apart from the DataInputStream so that each record's
        // byte count can be reset and read, which gives memoryUsed.
        try (CountingInputStream countingInputStream = new CountingInputStream(new BufferedInputStream(inputStream))) {
            try (DataInputStream dataInputStream = new DataInputStream(countingInputStream)) {

                while (true) {
                    // End of stream at a marker byte is the only normal way out of the loop, and
                    // the marker's value is never checked. A stream that ends in the middle of a
                    // record makes DataInputStream throw an EOFException out of processStream.
                    if (-1 == dataInputStream.read())
                        break;

                    // a killed query stops without waiting for pending inserts nor sending a summary
                    if (KillQueryManager.getInstance().isKilled(requestId))
                        return;

                    // An earlier failure stops decoding. Inserts already submitted keep running.
                    if (null != exception)
                        throw exception;

                    processOneLine(countingInputStream, dataInputStream);
                    // Counts submitted records. The summary is sent only when every task has
                    // finished and no exception was recorded, and in that case the count equals
                    // the inserts executed.
                    executedInsertCount++;
                }
            }
        }

        // Polling with a short timeout lets a failure be rethrown while tasks are still pending,
        // instead of only after all of them finish.
        while (!this.taskCompletionLatch.awaitAllCompleted(100)) {
            if (null != exception)
                throw exception;
        }

        sendLoadInsertRowSummary(executedInsertCount);
    }

    private void processOneLine(CountingInputStream countingInputStream, DataInputStream dataInputStream) throws IOException, InterruptedException {
        // The count is reset after the marker byte has been read, so it covers the record from the
        // index id through nbRows.
        countingInputStream.resetByteCount();
        final int indexId = dataInputStream.readInt();
        final Table table = indexResolver.resolveIndex(indexId);
        final int partitionIndex = dataInputStream.readInt();
        final Object[] dims = ValueConverter.read(dataInputStream);
        final Object[] values = ValueConverter.read(dataInputStream);
        Object[] aggs = ValueConverter.read(dataInputStream);
        Object[] counts = ValueConverter.read(dataInputStream);
        // An empty aggregate or count array is passed on to executeInsert as null.
        aggs = aggs.length == 0 ? null : aggs;
        counts = counts.length == 0 ? null : counts;
        final long nbRows = dataInputStream.readLong();
        // Record size in bytes, capped so that the cast to int cannot overflow; a 1,200-byte
        // record gives 1200. It is passed to executeOnInsertPool with the task.
        final int memoryUsed = (int) Math.min(Integer.MAX_VALUE, countingInputStream.getByteCount());

        insertRow(memoryUsed, partitionIndex, table, dims, values, aggs, counts, nbRows);
    }

    private void insertRow(int memoryUsed, int partitionIndex, Table table, Object[] dims,
                           Object[] values, Object[] aggs, Object[] counts, long nbRows)
            throws InterruptedException {
        // The task is counted before it is handed to the pool, so the latch cannot read zero while
        // a submitted insert is still running.
        taskCompletionLatch.incrementPendingTask();

        NodeServer.executeOnInsertPool(() -> {
            try {
                // Once any task has failed, tasks still queued skip their insert but still release
                // the latch.
                if(null == exception)
                    NodeServer.executeInsert(partitionIndex, table, dims, values, aggs, counts, nbRows, requestId);
            } catch (IOException | InterruptedException e) {
                exception = e;
            } finally {
                taskCompletionLatch.decrementPendingTask();
            }
        }, memoryUsed);
    }

    private void sendLoadInsertRowSummary(long executedInsertCount) throws Exception {
        // awaitAllCompleted can succeed on its first call without the loop body ever running, so a
        // failure recorded by the last tasks is caught only here.
        if (null != exception)
            throw exception;

        final LoadExecutedInsertsSummary summary = LoadExecutedInsertsSummary.newBuilder()
                .setRequestUniqueId(requestId)
                .setPath(path)
                .setExecutedInsertCount(executedInsertCount)
                .build();
        NetworkService.instance().sendToNode(masterNodeId, summary);
    }

    public void handleError(Exception exception) {
        // The message takes the form "Error during LOAD (SimpleName: message)"; for example, an
        // IOException with message "broken pipe" gives "Error during LOAD (IOException: broken
        // pipe)".
        LoadInsertsExecutionError.Builder builder = LoadInsertsExecutionError.newBuilder()
                .setRequestUniqueId(requestId)
                .setPath(path)
                .setErrorMessage(String.format("Error during LOAD (%s: %s)",
                        exception.getClass().getSimpleName(), exception.getMessage()));
        // A reason is set only for IndexTooBigException; other errors carry just the message.
        if (exception instanceof IndexTooBigException)
            builder.setReason(FileLoadStatus.Reason.INDEX_TOO_BIG.toString());
        NetworkService.instance().sendToNode(masterNodeId, builder.build());
    }
}
