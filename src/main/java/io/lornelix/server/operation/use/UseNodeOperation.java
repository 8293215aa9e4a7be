/*
 * Applies a USE request on a node and reports back to the master node that sent it. The network
 * handler only queues the work on the node pool. The queued task looks up the schema by name, runs
 * the cluster status check, binds the schema as the current schema of the request's session, and
 * replies. A missing schema and any exception both become an error reply carrying the request's
 * unique id, so the master can match the reply to its waiting request.
 */
package io.lornelix.server.operation.use;

import io.lornelix.Schema;
import io.lornelix.Schemas;
import io.lornelix.server.Cluster;
import io.lornelix.server.NodeServer;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.UseErrorResponse;
import io.lornelix.server.net.message.UseRequest;
import io.lornelix.server.net.message.UseSuccessfulResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UseNodeOperation {

    private static final Logger LOGGER = LogManager.getLogger(UseNodeOperation.class);

    @NetMessageHandler
    public static void executeUse(int masterNodeId, UseRequest useRequest) {
        // Work is queued on the node pool, so this handler returns before the schema is looked up.
        NodeServer.executeOnPool(() -> doExecuteUse(masterNodeId, useRequest));
    }

    private static void doExecuteUse(int masterNodeId, UseRequest useRequest) {
        try {
            final Schema schema = Schemas.get(useRequest.getSchemaName());
            // Unknown schema name: reply with an error and leave the session's current schema
            // unchanged.
            if (null == schema) {
                String errorMessage = String.format("Cannot process USE operation, schema `%s` not found.",
                    useRequest.getSchemaName());
                sendUseErrorResponse(masterNodeId, useRequest, errorMessage);
                return;
            }
            // Runs after the lookup and before the session is changed; if it throws, the catch
            // block sends an error reply and the session keeps its previous schema.
            Cluster.getInstance().getStatus().handleCriticalError();

            Schemas.setCurrentSchemaForSession(useRequest.getSessionId(), schema);

            sendUseSuccessfulResponse(masterNodeId, useRequest);
        } catch (Exception e) {
            String message = String.format("An error occurred for schema `%s` during USE operation: %s",
                useRequest.getSchemaName(),
                e.getMessage());
            LOGGER.error(message, e);
            sendUseErrorResponse(masterNodeId, useRequest, message);
        }
    }

    private static void sendUseSuccessfulResponse(int masterNodeId, UseRequest useRequest) {
        UseSuccessfulResponse response = UseSuccessfulResponse.newBuilder().setRequestUniqueId(useRequest.getRequestUniqueId()).build();
        NetworkService.instance().sendToNode(masterNodeId, response);
    }

    private static void sendUseErrorResponse(int masterNodeId, UseRequest useRequest, String errorMessage) {
        UseErrorResponse response = UseErrorResponse.newBuilder()
            .setRequestUniqueId(useRequest.getRequestUniqueId())
            .setErrorMessage(errorMessage).build();
        NetworkService.instance().sendToNode(masterNodeId, response);
    }

}
