/*
 * Runs on the node that receives a release request. It releases the table lock named in the
 * request and replies with an acknowledgement that holds only the request id. The work runs on the
 * node pool. The reply is sent after releaseTableLock returns, so the master's wait ends only once
 * the release has happened on this node.
 */
package io.lornelix.server.operation.locking;

import io.lornelix.Schemas;
import io.lornelix.TableLock;
import io.lornelix.server.NodeServer;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.ReleaseTableLockRequest;
import io.lornelix.server.net.message.ReleaseTableLockResponse;

public class ReleaseTableLockNodeOperation {

    //-------------------------------------------------------------
    // Node side
    //-------------------------------------------------------------
    @NetMessageHandler
    public static void execute(int nodeId, ReleaseTableLockRequest request) {
        NodeServer.executeOnPool(() -> doExecute(nodeId, request));
    }

    private static void doExecute(int nodeId, ReleaseTableLockRequest request) {
        final Schemas.SchemaTable schemaTable = new Schemas.SchemaTable(request.getSchemaName(), request.getTableName());
        TableLock.getInstance().releaseTableLock(schemaTable, request.getWriteLock());

        final ReleaseTableLockResponse response = ReleaseTableLockResponse.newBuilder()
                .setRequestUniqueId(request.getRequestUniqueId())
                .build();
        NetworkService.instance().sendToNode(nodeId, response);
    }
}
