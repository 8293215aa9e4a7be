/*
 * Drives an UNLOAD from the master. Under write protection it broadcasts one UnloadRequest to all
 * nodes, naming either a single table or, when the statement resolved no table, a whole schema,
 * and then waits for the request to finish. Node replies come back through the annotated handlers,
 * which record any node error before marking that node finished. A failed send sets an error and
 * finishes the request.
 */
package io.lornelix.server.operation.unload;

import io.lornelix.VTable;
import io.lornelix.server.Request;
import io.lornelix.server.RequestHelper;
import io.lornelix.server.RequestIdentifier;
import io.lornelix.server.RequestLockHelper;
import io.lornelix.server.events.QueryInfo;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.RequestNetMessageHandler;
import io.lornelix.server.net.message.UnloadErrorResponse;
import io.lornelix.server.net.message.UnloadRequest;
import io.lornelix.server.net.message.UnloadSuccessfulResponse;
import io.lornelix.server.net.utils.ChannelFutureUtils;

import java.io.IOException;

public class UnloadMasterOperation {

    public static void execute(Request request) throws Exception {
        RequestLockHelper.executeWriteProtected(request, ()-> performUnloadTable(request), false);
    }

    private static void performUnloadTable(Request request) throws IOException {
        QueryInfo info = request.getInfos();
        VTable vTable = request.getSql().getVTable();

        // send unload request to node-servers
        UnloadRequest.Builder builder = UnloadRequest.newBuilder()
                .setRequestUniqueId(info.getUniqueId());
        // Setting the table name here is what tells the node side to unload one table rather than
        // every table of the schema.
        if (null != vTable) {
            builder.setSchemaName(vTable.getSchema().getName())
                    .setVTableName(vTable.getName());
        } else { // no table given: the whole schema is unloaded
            // In this case the schema comes from the statement as a plain name, not from a table
            // object.
            builder.setSchemaName(request.getSql().getSchema());
        }
        // Each send counts as one submitted task. A failed send sets an error and finishes the
        // request, so waitFinished is not left blocked by it.
        int taskCount = NetworkService.instance().sendToAllNodes(builder.build(), ChannelFutureUtils.doOnError(() -> onSendError(request)));
        info.addSubmittedTask(taskCount);
        request.waitFinished();
    }

    @RequestNetMessageHandler
    public static void onUnloadSuccessfulResponse(int nodeId, Request request, UnloadSuccessfulResponse response) {
        RequestIdentifier.finish(request, nodeId);
    }

    @RequestNetMessageHandler
    public static void onUnloadErrorResponse(int nodeId, Request request, UnloadErrorResponse response) {
        // The error is recorded before the node is marked finished, so it is in place when the
        // request completes.
        RequestHelper.setErrorFromNode(request, response.getErrorMessage(), nodeId);
        RequestIdentifier.finish(request, nodeId);
    }

    private static void onSendError(Request request) {
        request.setError("Cannot send UNLOAD request to node-server");
        request.finish();
    }
}
