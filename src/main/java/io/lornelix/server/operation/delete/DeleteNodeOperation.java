/*
 * Runs the node side of a delete on the node pool. The request is rejected with a
 * DeleteErrorResponse when the cluster reports a critical error, the statement fails to parse, or
 * it holds no delete statements. Otherwise one query is created and started per delete statement,
 * and the master is told how many were started. The master then waits for that many finished
 * notifications from this node.
 */
package io.lornelix.server.operation.delete;

import io.lornelix.Table;
import io.lornelix.server.Cluster;
import io.lornelix.server.NodeServer;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.DeleteErrorResponse;
import io.lornelix.server.net.message.DeleteRequest;
import io.lornelix.server.net.message.DeleteStartedResponse;
import io.lornelix.server.query.Queries;
import io.lornelix.server.query.QueryCommon;
import io.lornelix.tree.SQL;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Execute a delete on the node.
 */
public class DeleteNodeOperation {
    private static final Logger LOGGER = LogManager.getLogger(DeleteNodeOperation.class);

    @NetMessageHandler
    public static void executeDelete(final int masterNodeId, final DeleteRequest deleteRequest) {
        // The network handler returns at once, and the parsing and query starts run on the pool.
        NodeServer.executeOnPool(() -> doExecuteDelete(masterNodeId, deleteRequest));
    }

    private static void doExecuteDelete(final int masterNodeId, final DeleteRequest deleteRequest) {
        final long start = System.nanoTime();
        final int requestId = deleteRequest.getRequestUniqueId();

        // check system status
        final String criticalError = Cluster.getInstance().getStatus().getCriticalError();
        if (criticalError != null) {
            sendDeleteErrorResponse(masterNodeId, requestId, criticalError);
            return;
        }

        // parse SQL
        final SQL sql = SQL.create(deleteRequest.getStatement(), null, false, deleteRequest.getUser(),
                false, deleteRequest.getSessionId(), null);
        if (sql.getError() != null) {
            sendDeleteErrorResponse(masterNodeId, requestId, sql.getError());
            return;
        }

        final SQL[] deletes = sql.getDeletes();
        if (null == deletes || 0 == deletes.length) {
            sendDeleteErrorResponse(masterNodeId, requestId, "Cannot find delete statements");
            return;
        }

        if (LOGGER.isInfoEnabled()) {
            final String statement = deleteRequest.getStatement();
            // Only the first 30 characters of the statement are logged, so long statements stay
            // short in the log.
            LOGGER.info(String.format("[%d] Executing delete, statement=%s", requestId, statement.length() > 30 ? statement.substring(0, 30) : statement));
        }

        for (final SQL delete : deletes) {
            // Each query carries the request id and the master node id so its completion can be
            // reported for this request.
            final QueryCommon query = Queries.createQuery(delete, requestId, 0, masterNodeId);
            Queries.startQuery(query);
        }

        if (LOGGER.isInfoEnabled()) {
            final Table table = sql.getTable();
            // Nanoseconds divided by 1_000_000f give float milliseconds, so 2_500_000 ns logs as
            // 2.5. The partition count is 0 when the parsed SQL has no table.
            LOGGER.info("[{}] Ending delete in {} on {} partitions.", requestId, (System.nanoTime() - start) / 1_000_000f, table != null ? table.getIndexes().length : 0);
        }

        // Sent only after every query has been started, carrying the count the master compares
        // against finished notifications.
        sendDeleteStartedResponse(masterNodeId, requestId, deletes.length);
    }

    private static void sendDeleteErrorResponse(final int masterNodeId, final int requestId, final String errorMessage) {
        final DeleteErrorResponse deleteErrorResponse = DeleteErrorResponse.newBuilder()
                .setRequestUniqueId(requestId)
                .setErrorMessage(errorMessage)
                .build();

        NetworkService.instance().sendToNode(masterNodeId, deleteErrorResponse);
    }

    private static void sendDeleteStartedResponse(final int masterNodeId, final int requestId, final int deleteQueriesCount) {
        final DeleteStartedResponse deleteStartedResponse = DeleteStartedResponse.newBuilder()
                .setRequestUniqueId(requestId)
                .setDeleteQueriesCount(deleteQueriesCount)
                .build();

        NetworkService.instance().sendToNode(masterNodeId, deleteStartedResponse);
    }
}
