/*
 * A node session for inserts aimed at this node: each insert runs straight through
 * NodeServer.executeInsert, and each one that succeeds is counted. On close, the count is sent to
 * the master node as a LoadExecutedInsertsSummary tagged with the request id and path.
 */
package io.lornelix.server.load;

import io.lornelix.Table;
import io.lornelix.server.NodeServer;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.message.LoadExecutedInsertsSummary;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

class LocalNodeSession implements LoadSession.NodeSession {

    /**
     * Counts only the executeInsert calls that returned normally, because the increment comes
     * after the call.
     */
    private final AtomicLong executedInsertCount = new AtomicLong();
    private final int requestId;
    private final int masterNodeId;
    private final String path;

    LocalNodeSession(int requestId, int masterNodeId, String path) {
        this.requestId = requestId;
        this.masterNodeId = masterNodeId;
        this.path = path;
    }

    @Override
    public void sendInsert(Table table, int tableId, int ipart, Object[] dims, Object[] values, Object[] aggregates, Object[] countDistinct, long nbRows) throws IOException {
        try {
            NodeServer.executeInsert(ipart, table, dims, values, aggregates, countDistinct, nbRows, requestId);
            executedInsertCount.incrementAndGet();
        } catch (InterruptedException e) {
            // restore the interrupt status cleared by the InterruptedException
            Thread.currentThread().interrupt();
            // The interruption is wrapped to fit the IOException signature of the interface.
            throw new IOException(e);
        }

    }

    @Override
    public void close() throws IOException {
        LoadExecutedInsertsSummary summary = LoadExecutedInsertsSummary.newBuilder()
                .setRequestUniqueId(requestId)
                .setPath(path)
                .setExecutedInsertCount(executedInsertCount.get())
                .build();

        // Reports the count as it stands at close time.
        NetworkService.instance().sendToNode(masterNodeId, summary);
    }
}
