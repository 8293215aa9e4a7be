/*
 * Handles a TruncateRequest on a node by moving the work onto the node pool. The pooled task looks
 * up the table by schema and table name, truncates it and replies to the master node with the
 * request's unique id. A missing table or any exception produces a TruncateErrorResponse whose
 * message names the schema and the table; otherwise a TruncateSuccessfulResponse is sent.
 */
package io.lornelix.server.operation.truncate;

import io.lornelix.Schemas;
import io.lornelix.VTable;
import io.lornelix.server.Cluster;
import io.lornelix.server.NodeServer;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.TruncateErrorResponse;
import io.lornelix.server.net.message.TruncateRequest;
import io.lornelix.server.net.message.TruncateSuccessfulResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TruncateNodeOperation {
    private static final Logger LOGGER = LogManager.getLogger(TruncateNodeOperation.class);

    @NetMessageHandler
    public static void executeTruncate(int masterNodeId, TruncateRequest truncateRequest) {
        NodeServer.executeOnPool(() -> doExecuteTruncate(masterNodeId, truncateRequest));
    }

    private static void doExecuteTruncate(int masterNodeId, TruncateRequest truncateRequest) {
        try {
            VTable vTable = Schemas.getVTable(truncateRequest.getSchemaName(), truncateRequest.getVTableName());
            // A missing table is answered with an error reply rather than thrown, and the method
            // returns before the cluster status check.
            if (null == vTable) {
                String errorMessage = String
                        .format(
                                "Cannot process TRUNCATE operation, table `%s`.`%s` not found.",
                                truncateRequest.getSchemaName(), truncateRequest.getVTableName());
                sendTruncateErrorResponse(masterNodeId, truncateRequest, errorMessage);
                return;
            }

            // Runs after the table is found and before truncating. Any exception it raises is
            // caught below and reported to the master, and the table is not truncated.
            Cluster.getInstance().getStatus().handleCriticalError();

            vTable.truncate();
            sendTruncateSuccessfulResponse(masterNodeId, truncateRequest);
        } catch (Exception e) {
            String message = String.format(
                    "An error occurred for table `%s`.`%s` during TRUNCATE operation: %s",
                    truncateRequest.getSchemaName(), truncateRequest.getVTableName(), e.getMessage());
            LOGGER.error(message, e);
            sendTruncateErrorResponse(masterNodeId, truncateRequest, message);
        }
    }

    /**
     * The success reply carries only the unique id of the incoming request.
     */
    private static void sendTruncateSuccessfulResponse(int masterNodeId, TruncateRequest truncateRequest) {
        TruncateSuccessfulResponse response = TruncateSuccessfulResponse.newBuilder()
                .setRequestUniqueId(truncateRequest.getRequestUniqueId())
                .build();

        NetworkService.instance().sendToNode(masterNodeId, response);
    }

    private static void sendTruncateErrorResponse(int masterNodeId, TruncateRequest truncateRequest,
            String errorMessage) {
        TruncateErrorResponse response = TruncateErrorResponse.newBuilder()
                .setRequestUniqueId(truncateRequest.getRequestUniqueId())
                .setErrorMessage(errorMessage)
                .build();

        NetworkService.instance().sendToNode(masterNodeId, response);
    }
}
