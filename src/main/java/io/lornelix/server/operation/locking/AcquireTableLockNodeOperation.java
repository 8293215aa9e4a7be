/*
 * Runs on the node that receives an acquire request. It takes the table lock through TableLock and
 * replies to the sender with the outcome. execute hands the work to the node pool so that the
 * message handler returns at once. doExecute builds the schema and table key, acquires the lock,
 * and sends back the result's enum name. The master side turns that name back into a LockResult
 * with valueOf.
 */
package io.lornelix.server.operation.locking;

import io.lornelix.Schemas;
import io.lornelix.TableLock;
import io.lornelix.server.NodeServer;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.AcquireTableLockRequest;
import io.lornelix.server.net.message.AcquireTableLockResponse;

public class AcquireTableLockNodeOperation {

    //-------------------------------------------------------------
    // Node side
    //-------------------------------------------------------------
    @NetMessageHandler
    public static void execute(int nodeId, AcquireTableLockRequest request) {
        NodeServer.executeOnPool(() -> doExecute(nodeId, request));
    }

    private static void doExecute(int nodeId, AcquireTableLockRequest request) {
        final Schemas.SchemaTable schemaTable = new Schemas.SchemaTable(request.getSchemaName(), request.getTableName());
        final TableLock.LockResult lockResult = TableLock.getInstance().acquireTableLock(schemaTable, request.getWriteLock());

        final AcquireTableLockResponse response = AcquireTableLockResponse.newBuilder()
                .setRequestUniqueId(request.getRequestUniqueId())
                .setLockResult(lockResult.name())
                .build();
        NetworkService.instance().sendToNode(nodeId, response);
    }
}
