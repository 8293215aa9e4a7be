/*
 * Node side of COMPACT: the network handler hands each CompactRequest to the node pool, where the
 * named table is looked up, compacted, and answered with a success or error response sent to the
 * requesting network id. A missing table and any exception both lead to an error response, and
 * every response carries the request's unique id so the master can match it to its waiting
 * request.
 */
package io.lornelix.server.operation.compact;

import io.lornelix.Schemas;
import io.lornelix.VTable;
import io.lornelix.server.Cluster;
import io.lornelix.server.NodeServer;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.CompactErrorResponse;
import io.lornelix.server.net.message.CompactRequest;
import io.lornelix.server.net.message.CompactSuccessfulResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CompactNodeOperation {

    private static final Logger LOGGER = LogManager.getLogger(CompactNodeOperation.class);

    @NetMessageHandler
    public static void executeCompact(int networkId, CompactRequest compactRequest) {
        // Compaction is handed to the node pool rather than done in the handler itself.
        NodeServer.executeOnPool(() -> doExecuteCompact(networkId, compactRequest));
    }

    private static void doExecuteCompact(int networkId, CompactRequest compactRequest) {
        try {
            // Check that table to compact still exists
            VTable vTable = Schemas.getVTable(compactRequest.getSchemaName(), compactRequest.getVTableName());
            // A table dropped since the master sent the request gets an error reply, not an
            // exception, and nothing is compacted.
            if (null == vTable) {
                String errorMessage = String.format(
                    "Cannot process COMPACT operation, table `%s`.`%s` not found.",
                    compactRequest.getSchemaName(),
                    compactRequest.getVTableName());
                sendCompactErrorResponse(networkId, compactRequest, errorMessage);
                return;
            }

            // Called before compactTable, so if it throws, the catch below replies with an error
            // and the table is left uncompacted.
            Cluster.getInstance().getStatus().handleCriticalError();
            vTable.compactTable();

            sendCompactSuccessfulResponse(networkId, compactRequest);
        } catch (Exception e) {
            // The exception's message is embedded as is; an exception without a message shows up
            // as null in the text.
            String message = String.format("An error occurred for table `%s`.`%s` during COMPACT operation: %s", compactRequest.getSchemaName(), compactRequest.getVTableName(), e.getMessage());
            LOGGER.error(message, e);
            sendCompactErrorResponse(networkId, compactRequest, message);
        }
    }

    private static void sendCompactSuccessfulResponse(int networkId, CompactRequest compact) {
        CompactSuccessfulResponse response = CompactSuccessfulResponse
            .newBuilder()
            .setRequestUniqueId(compact.getRequestUniqueId())
            .build();
        NetworkService.instance().sendToNode(networkId, response);
    }

    private static void sendCompactErrorResponse(int networkId, CompactRequest compact, String errorMessage) {
        CompactErrorResponse response = CompactErrorResponse
            .newBuilder()
            .setRequestUniqueId(compact.getRequestUniqueId())
            .setErrorMessage(errorMessage)
            .build();
        NetworkService.instance().sendToNode(networkId, response);
    }
}
