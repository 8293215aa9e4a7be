/*
 * On the master, asks every node whether a table exists and blocks until all of them have
 * answered. checkStatus attaches a context, broadcasts the request, registers as many submitted
 * tasks as sends reported, and waits. Each response or send failure records an answer and finishes
 * the request once. The check passes only if no node reported failure.
 */
package io.lornelix.server.operation.locking;

import io.lornelix.Schemas;
import io.lornelix.server.Request;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.RequestNetMessageHandler;
import io.lornelix.server.net.message.CheckTableForLockRequest;
import io.lornelix.server.net.message.CheckTableForLockResponse;
import io.lornelix.server.net.utils.ChannelFutureUtils;

import java.io.IOException;

public class CheckLockTableMasterOperation {
    //-------------------------------------------------------------
    // Master side
    //-------------------------------------------------------------
    public static boolean checkStatus(Request request, Schemas.SchemaTable schemaTable) throws IOException {
        CheckLockTableContext context = new CheckLockTableContext();
        request.setAttribute(CheckLockTableContext.ATTRIBUTE_KEY, context);
        try {
            // The task count is whatever sendToAllNodes returns, so the wait expects one finish
            // per node it reports as sent.
            final int taskCount = sendCheckTableForLockRequest(request, schemaTable, context);
            request.getInfos().addSubmittedTask(taskCount);
            request.waitFinished();
            // True when every recorded answer was positive.
            return !context.hasFailure();
        } finally {
            request.removeAttribute(CheckLockTableContext.ATTRIBUTE_KEY);
        }
    }

    private static int sendCheckTableForLockRequest(Request request, Schemas.SchemaTable schemaTable, CheckLockTableContext context) {
        final CheckTableForLockRequest checkTableForLockRequest =
                CheckTableForLockRequest.newBuilder()
                        .setRequestUniqueId(request.getId())
                        .setSchemaName(schemaTable.getSchema())
                        .setTableName(schemaTable.getTable())
                        .build();

        return NetworkService.instance().sendToAllNodes(checkTableForLockRequest,
                ChannelFutureUtils.doOnError(() -> cannotSendRequest(request, context)));
    }

    private static void cannotSendRequest(Request request, CheckLockTableContext context) {
        // A request that could not be sent counts as a negative answer from that node.
        context.addNodeResponse(false);
        request.finish();
    }

    @RequestNetMessageHandler
    public static void onCheckTableForLockResponse(int nodeId, Request request, CheckTableForLockResponse response) {
        // The node's flag is recorded before finish, so it is in place when the last finish ends
        // the wait.
        request.<CheckLockTableContext>getAttribute(CheckLockTableContext.ATTRIBUTE_KEY)
                .ifPresent(context -> context.addNodeResponse(response.getSuccessful()));
        request.finish();
    }


}
