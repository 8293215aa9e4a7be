/*
 * On the master, asks the current primary master node to release a read or write table lock, and
 * blocks until it acknowledges. No context is attached because the response carries nothing the
 * master uses. The response handler and the send-failure callback both just finish the request, so
 * a failed send ends the wait the same way an acknowledgement does, and releaseLock returns
 * normally.
 */
package io.lornelix.server.operation.locking;

import io.lornelix.Schemas;
import io.lornelix.server.Cluster;
import io.lornelix.server.Request;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.RequestNetMessageHandler;
import io.lornelix.server.net.message.ReleaseTableLockRequest;
import io.lornelix.server.net.message.ReleaseTableLockResponse;
import io.lornelix.server.net.utils.ChannelFutureUtils;

import java.io.IOException;

public class ReleaseTableLockMasterOperation {
    //-------------------------------------------------------------
    // Master side
    //-------------------------------------------------------------
    public static void releaseLock(Request request, Schemas.SchemaTable schemaTable, boolean writeLock) throws IOException {
        sendReleaseTableLock(request, schemaTable, writeLock);
        // One task, matching the single finish from the response handler or the error callback.
        request.getInfos().addSubmittedTask(1);
        request.waitFinished();
    }

    private static void sendReleaseTableLock(Request request, Schemas.SchemaTable schemaTable, boolean writeLock) throws IOException {
        final ReleaseTableLockRequest releaseTableLockRequest =
                ReleaseTableLockRequest.newBuilder()
                        .setRequestUniqueId(request.getId())
                        .setSchemaName(schemaTable.getSchema())
                        .setTableName(schemaTable.getTable())
                        .setWriteLock(writeLock)
                        .build();

        final int primaryNodeId = Cluster.getInstance().getNodes().getCurrentPrimaryMasterNode();
        final int sendCount = NetworkService.instance().sendToNode(primaryNodeId, releaseTableLockRequest,
                ChannelFutureUtils.doOnError(request::finish));
        // With no channel, the IOException is thrown before any task is registered, so releaseLock
        // does not wait.
        if (0 == sendCount)
            throw new IOException("Unable to get a channel for primary node: " + primaryNodeId);
    }

    @RequestNetMessageHandler
    public static void onReleaseTableLockResponse(int nodeId, Request request, ReleaseTableLockResponse response) {
        request.finish();
    }


}
