/*
 * Runs each insert straight on this node through NodeServer.executeInsert and keeps a count of
 * those that returned normally. FetchStreamSession creates it when the target node is the current
 * node. On close, the count is sent to the master node as a SynchronizeExecutedInsertsSummary for
 * the request.
 */
package io.lornelix.server.operation.synchronize.stream;

import io.lornelix.Table;
import io.lornelix.server.NodeServer;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.message.SynchronizeExecutedInsertsSummary;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * This class is responsible to contain FetchStream state for the current node, and to
 * execute the inserts directly on it.
 */
class LocalNodeSession implements FetchStreamSession.NodeSession {

    private final AtomicLong executedInsertCount = new AtomicLong();
    private final int requestId;
    private final int masterNodeId;

    LocalNodeSession(int requestId, int masterNodeId) {
        this.requestId = requestId;
        this.masterNodeId = masterNodeId;
    }

    @Override
    public void sendInsert(Table table, int tableId, int ipart, Object[] dims, Object[] values, Object[] aggs,
                           Object[] countDistinct, long nbRows)throws IOException {
        try {
            NodeServer.executeInsert(ipart, table, dims, values, aggs, countDistinct, nbRows, requestId);
            // Counted only after executeInsert returns, so a failed insert never enters the
            // summary.
            executedInsertCount.incrementAndGet();
        } catch (InterruptedException e) {
            // The interrupt flag is restored before wrapping, because the interface can only throw
            // IOException.
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }

    @Override
    public void close() {
        SynchronizeExecutedInsertsSummary summary = SynchronizeExecutedInsertsSummary.newBuilder()
                .setRequestUniqueId(requestId)
                .setExecutedInsertCount(executedInsertCount.get()).build();
        NetworkService.instance().sendToNode(masterNodeId, summary);
    }
}
