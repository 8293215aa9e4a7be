/*
 * Coordinates a TRUNCATE from the master side. execute rejects a request with no resolved table,
 * then runs performTruncate under write protection; performTruncate checks the table's indexes,
 * broadcasts one TruncateRequest to all nodes and blocks until the request finishes. Each node's
 * reply comes in through the two annotated handlers, which record a node error if there is one and
 * mark that node finished. A failed send instead sets an error and finishes the whole request.
 * After the protected part returns, the select cache is asked to invalidate what this request
 * affects.
 */
package io.lornelix.server.operation.truncate;

import io.lornelix.VTable;
import io.lornelix.server.Request;
import io.lornelix.server.RequestHelper;
import io.lornelix.server.RequestIdentifier;
import io.lornelix.server.RequestLockHelper;
import io.lornelix.server.SelectCacheHelper;
import io.lornelix.server.events.QueryInfo;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.RequestNetMessageHandler;
import io.lornelix.server.net.message.TruncateErrorResponse;
import io.lornelix.server.net.message.TruncateRequest;
import io.lornelix.server.net.message.TruncateSuccessfulResponse;
import io.lornelix.server.net.utils.ChannelFutureUtils;
import io.lornelix.server.operation.index_state.IndexStateMasterOperation;

import java.io.IOException;

/**
 * This class is an helper for 'TRUNCATE SQL' statement
 * executions.
 */
public class TruncateMasterOperation {

    public static void execute(Request request) throws Exception {
        // Checked before any locking, so a statement without a table fails at once with an
        // IOException.
        if (request.getSql().getVTable() == null) {
            throw new IOException("Table to truncate not available");
        }

        // If the protected section throws, the cache invalidation below is skipped.
        RequestLockHelper.executeWriteProtected(request, ()->performTruncate(request), false);

        // invalidate select cache if necessary
        SelectCacheHelper.instance().invalidateCache(request);
    }

    private static void performTruncate(Request request) throws IOException {
        QueryInfo info = request.getInfos();
        // check table state
        VTable vTable = request.getSql().getVTable();
        IndexStateMasterOperation.checkIndexes(request, vTable);

        // send truncate request to node-servers
        TruncateRequest truncateRequest = TruncateRequest.newBuilder()
                .setRequestUniqueId(info.getUniqueId())
                .setSchemaName(vTable.getSchema().getName())
                .setVTableName(vTable.getName())
                .build();

        // The number of sends is added as submitted tasks on the query info before waiting.
        // waitFinished then blocks this thread until node replies or a send error finish the
        // request.
        int taskCount = NetworkService.instance().sendToAllNodes(truncateRequest, ChannelFutureUtils.doOnError(() -> onSendError(request)));
        info.addSubmittedTask(taskCount);
        request.waitFinished();
    }

    @RequestNetMessageHandler
    public static void onTruncateSuccessfulResponse(int nodeId, Request request, TruncateSuccessfulResponse response) {
        RequestIdentifier.finish(request, nodeId);
    }

    @RequestNetMessageHandler
    public static void onTruncateErrorResponse(int nodeId, Request request, TruncateErrorResponse response) {
        // The error text is attached first, and the node is still marked finished so the request
        // does not wait on it any longer.
        RequestHelper.setErrorFromNode(request, response.getErrorMessage(), nodeId);
        RequestIdentifier.finish(request, nodeId);
    }

    private static void onSendError(Request request) {
        request.setError("Cannot send TRUNCATE request to node-server");
        request.finish();
    }
}
