/*
 * Handles an UnloadRequest on a node by running the work on the node pool. The task resolves
 * either the named table or every table of the named schema, then unloads each one that is loaded
 * and has no failure reason. It logs the size released by each unload and the total, then replies
 * to the master. A missing table or schema, or any other exception, is logged and turned into an
 * UnloadErrorResponse; that message names the table when the request has one and the schema
 * otherwise. Both replies echo the request's unique id.
 */
package io.lornelix.server.operation.unload;

import io.lornelix.Schema;
import io.lornelix.Schemas;
import io.lornelix.VTable;
import io.lornelix.server.Cluster;
import io.lornelix.server.NodeServer;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.UnloadErrorResponse;
import io.lornelix.server.net.message.UnloadRequest;
import io.lornelix.server.net.message.UnloadSuccessfulResponse;

import java.util.Collection;
import java.util.Collections;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UnloadNodeOperation {
    private static final Logger LOGGER = LogManager.getLogger(UnloadNodeOperation.class);

    @NetMessageHandler
    public static void executeUnload(int masterNodeId, UnloadRequest unloadRequest) {
        NodeServer.executeOnPool(() -> doExecuteUnload(masterNodeId, unloadRequest));
    }

    private static void doExecuteUnload(int masterNodeId, UnloadRequest unloadRequest) {
        try {
            // Called before any table is resolved. If it throws, nothing is unloaded and the error
            // path replies.
            Cluster.getInstance().getStatus().handleCriticalError();

            Collection<VTable> vTables = retrieveVTableToUnload(unloadRequest);

            int unloadedTables = 0;
            long totalReleasedSize = 0;
            for (VTable vTable : vTables) {
                // Tables that have a failure reason or are not loaded are skipped and not counted.
                // For example, in a schema of three tables where one is already unloaded and one
                // has failed, unloadedTables ends at 1.
                if (!vTable.hasFailureReason() && vTable.isLoaded()) {
                    // The returned value is treated as a byte count: it is added to the total and
                    // formatted for display in the log.
                    long releasedSize = vTable.unload(true);
                    totalReleasedSize += releasedSize;
                    unloadedTables++;
                    LOGGER.info("Table {} has been unloaded and free {}", vTable.getFullName(), FileUtils.byteCountToDisplaySize(releasedSize));
                }
            }
            // A single-table request logs a count of 0 or 1 under its schema name. If no table was
            // loaded, success is still reported.
            LOGGER.info("Unloaded {} tables from schema {} and free a total of {}",
                    unloadedTables, unloadRequest.getSchemaName(), FileUtils.byteCountToDisplaySize(totalReleasedSize));
            sendUnloadSuccessfulResponse(masterNodeId, unloadRequest);
        } catch (Exception e) {
            String message;
            // The presence of a table name picks the message form, matching how the tables were
            // chosen in retrieveVTableToUnload.
            if (unloadRequest.hasVTableName()) {
                message = String.format(
                        "An error occurred for table `%s`.`%s` during UNLOAD operation: %s",
                        unloadRequest.getSchemaName(), unloadRequest.getVTableName(), e.getMessage());
            } else {
                message = String.format(
                        "An error occurred for schema `%s` during UNLOAD operation: %s",
                        unloadRequest.getSchemaName(), e.getMessage());
            }
            LOGGER.error(message, e);
            sendUnloadErrorResponse(masterNodeId, unloadRequest, message);
        }
    }

    /**
     * For a table request this returns a one-element set, and otherwise the schema's own table
     * collection. An unknown name throws IllegalArgumentException, which doExecuteUnload turns
     * into an error reply.
     */
    private static Collection<VTable> retrieveVTableToUnload(UnloadRequest unloadRequest) {
        if (unloadRequest.hasVTableName()) {
            VTable vTable = Schemas.getVTable(unloadRequest.getSchemaName(), unloadRequest.getVTableName());
            if (null == vTable) {
                throw new IllegalArgumentException(String.format("Unable to find table: %s.%s", unloadRequest.getSchemaName(), unloadRequest.getVTableName()));
            }
            return Collections.singleton(vTable);
        } else {
            Schema schema = Schemas.get(unloadRequest.getSchemaName());
            if (null == schema) {
                throw new IllegalArgumentException("Unable to find schema: " + unloadRequest.getSchemaName());
            }
            // A schema with no tables yields an empty collection, so the loop does nothing and
            // success is still sent.
            return schema.getTables();
        }
    }

    private static void sendUnloadSuccessfulResponse(int masterNodeId, UnloadRequest unloadRequest) {
        UnloadSuccessfulResponse response = UnloadSuccessfulResponse.newBuilder()
                .setRequestUniqueId(unloadRequest.getRequestUniqueId())
                .build();

        NetworkService.instance().sendToNode(masterNodeId, response);
    }

    private static void sendUnloadErrorResponse(int masterNodeId, UnloadRequest unloadRequest, String errorMessage) {
        UnloadErrorResponse response = UnloadErrorResponse.newBuilder()
                .setRequestUniqueId(unloadRequest.getRequestUniqueId())
                .setErrorMessage(errorMessage)
                .build();

        NetworkService.instance().sendToNode(masterNodeId, response);
    }
}
