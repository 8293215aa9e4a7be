/*
 * On the master, asks the current primary master node to take a read or write lock on a table, and
 * blocks until it answers. acquireLock attaches a fresh context as a request attribute, sends the
 * request, registers one submitted task and waits. The response handler or the send-failure
 * callback stores the outcome in the context and finishes the request, which ends the wait. The
 * attribute is removed in finally, so a late response finds no context to update.
 */
package io.lornelix.server.operation.locking;

import io.lornelix.Schemas;
import io.lornelix.TableLock;
import io.lornelix.server.Cluster;
import io.lornelix.server.Request;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.RequestNetMessageHandler;
import io.lornelix.server.net.message.AcquireTableLockRequest;
import io.lornelix.server.net.message.AcquireTableLockResponse;
import io.lornelix.server.net.utils.ChannelFutureUtils;

import java.io.IOException;

public class AcquireTableLockMasterOperation {
    //-------------------------------------------------------------
    // Master side
    //-------------------------------------------------------------
    public static TableLock.LockResult acquireLock(Request request, Schemas.SchemaTable schemaTable, boolean writeLock) throws IOException {
        AcquireTableLockContext context = new AcquireTableLockContext();
        // The attribute is set before sending so that even a fast response can find the context.
        request.setAttribute(AcquireTableLockContext.ATTRIBUTE_KEY, context);
        try {
            sendAcquireTableLock(request, schemaTable, writeLock, context);
            // One task, matching the single finish done by either the response handler or the
            // send-failure callback.
            request.getInfos().addSubmittedTask(1);
            request.waitFinished();
            // This stays LOCK_NOT_ACQUIRED unless a response has set another result.
            return context.lockResult();
        } finally {
            request.removeAttribute(AcquireTableLockContext.ATTRIBUTE_KEY);
        }
    }

    private static void sendAcquireTableLock(Request request, Schemas.SchemaTable schemaTable, boolean writeLock, AcquireTableLockContext context) throws IOException {
        final AcquireTableLockRequest acquireTableLockRequest =
                AcquireTableLockRequest.newBuilder()
                        .setRequestUniqueId(request.getId())
                        .setSchemaName(schemaTable.getSchema())
                        .setTableName(schemaTable.getTable())
                        .setWriteLock(writeLock)
                        .build();

        final int primaryNodeId = Cluster.getInstance().getNodes().getCurrentPrimaryMasterNode();
        final int sendCount = NetworkService.instance().sendToNode(primaryNodeId, acquireTableLockRequest,
                ChannelFutureUtils.doOnError(() -> cannotSendRequest(request, context)));
        // With no channel, the IOException is thrown before any task is registered, so the caller
        // never waits; finally still removes the attribute.
        if (0 == sendCount)
            throw new IOException("Unable to get a channel for primary node: " + primaryNodeId);
    }

    private static void cannotSendRequest(Request request, AcquireTableLockContext context) {
        // A send failure counts as not acquired, and finishing keeps the caller from waiting
        // forever.
        context.setLockResult(TableLock.LockResult.LOCK_NOT_ACQUIRED);
        request.finish();
    }

    @RequestNetMessageHandler
    public static void onAcquireTableLockResponse(int nodeId, Request request, AcquireTableLockResponse response) {
        // If the caller has already removed the attribute, the result is dropped, but finish is
        // still called.
        request.<AcquireTableLockContext>getAttribute(AcquireTableLockContext.ATTRIBUTE_KEY)
                .ifPresent(context -> context.setLockResult(response.getLockResult()));

        request.finish();
    }
}
