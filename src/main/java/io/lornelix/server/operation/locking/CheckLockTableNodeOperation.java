/*
 * Runs on each node. It answers a table-check request by reporting whether the named virtual table
 * exists in this node's schemas. execute moves the work onto the node pool, and doExecute looks
 * the table up and replies to the sender with the request id and the result.
 */
package io.lornelix.server.operation.locking;

import io.lornelix.Schemas;
import io.lornelix.server.NodeServer;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.CheckTableForLockRequest;
import io.lornelix.server.net.message.CheckTableForLockResponse;

public class CheckLockTableNodeOperation {

    //-------------------------------------------------------------
    // Node side
    //-------------------------------------------------------------
    @NetMessageHandler
    public static void execute(int nodeId, CheckTableForLockRequest checkForLocking) {
        NodeServer.executeOnPool(() -> doExecute(nodeId, checkForLocking));
    }

    private static void doExecute(int nodeId, CheckTableForLockRequest request) {
        final Schemas.SchemaTable schemaTable = new Schemas.SchemaTable(request.getSchemaName(), request.getTableName());
        // A table missing on this node makes the master's checkStatus return false.
        final boolean successful = Schemas.existVTable(schemaTable);

        final CheckTableForLockResponse response = CheckTableForLockResponse.newBuilder()
                .setRequestUniqueId(request.getRequestUniqueId())
                .setSuccessful(successful)
                .build();
        NetworkService.instance().sendToNode(nodeId, response);
    }
}
