/*
 * Runs SHOW TABLECOUNT on the master. It stores a fresh context under a request attribute, sends
 * the request to all nodes, blocks until every node has answered, and then appends the merged,
 * sorted rows. Chunk responses reach the context through the attribute in
 * onShowTableCountChunkResponse, and each end response marks one node finished.
 */
package io.lornelix.server.operation.show_table_count;

import io.lornelix.server.Request;
import io.lornelix.server.RequestIdentifier;
import io.lornelix.server.events.QueryInfo;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.RequestNetMessageHandler;
import io.lornelix.server.net.message.ShowTableCountChunkResponse;
import io.lornelix.server.net.message.ShowTableCountEndResponse;
import io.lornelix.server.net.message.ShowTableCountRequest;
import io.lornelix.server.net.utils.ChannelFutureUtils;
import io.lornelix.tree.SQL;

import java.io.IOException;

/**
 * Operation executed on the master containing entity.
 */
public class ShowTableCountMasterOperation {

    public static void execute(final Request request) throws IOException {

        // Create an empty context and add it to the request's attributes to be able to retrieve it in the message handler
        final ShowTableCountContext showTableCount = new ShowTableCountContext();
        // This must happen before the request is sent, or chunks from fast nodes would find no
        // context and be dropped.
        request.setAttribute(ShowTableCountContext.ATTRIBUTE_KEY, showTableCount);
        // Enforce Operation for Statistics
        request.getSql().setOperation(SQL.Operation.SHOW_TABLECOUNT);

        // Send subQuery request to all nodes
        final int nodeCount = sendTableCountRequest(request);
        // Add a new task for each node and wait for all tasks to finish
        request.getInfos().addSubmittedTask(nodeCount);
        // One task is submitted per node reached, and each end response finishes one of them, so
        // this returns once all nodes have sent their end message or a send failed.
        request.waitFinished();

        // Finally, add results
        appendResults(request, showTableCount);

        // After removal, any late chunk finds no attribute and is ignored.
        request.removeAttribute(ShowTableCountContext.ATTRIBUTE_KEY);
    }

    private static int sendTableCountRequest(final Request request) {
        final ShowTableCountRequest tableCountRequest = buildMessage(request);
        // Returns the number of nodes the request was sent to, and a send error finishes the
        // request through the callback.
        return NetworkService.instance().sendToAllNodes(tableCountRequest, ChannelFutureUtils.doOnError(request::finish));
    }

    private static ShowTableCountRequest buildMessage(final Request request) {
        final QueryInfo info = request.getInfos();
        final SQL sql = request.getSql();
        ShowTableCountRequest.Builder builder = ShowTableCountRequest.newBuilder()
                .setRequestUniqueId(info.getUniqueId())
                .setUser(sql.getUser())
                .setBypassPrivileges(request.bypassPrivileges());
        // The table name is only set when the query targets one vtable, otherwise the field is
        // left unset.
        if (null != sql.getVTable()) {
            builder.setTableName(sql.getVTable().getFullName());
        }
        return builder.build();
    }

    private static void appendResults(final Request request, final ShowTableCountContext showTableCount) {
        // Sort and append results
        showTableCount.buildResults().forEach(request::appendResults);
    }

    @RequestNetMessageHandler
    public static void onShowTableCountChunkResponse(final int nodeId, final Request request, final ShowTableCountChunkResponse showTableCountChunkResponse) {
        // When the context is absent, the chunk is silently discarded.
        request.<ShowTableCountContext>getAttribute(ShowTableCountContext.ATTRIBUTE_KEY)
                .ifPresent(showTableCount -> showTableCount.addChunkResponse(showTableCountChunkResponse));
    }

    @RequestNetMessageHandler
    public static void onShowTableCountEndResponse(int nodeId, Request request, ShowTableCountEndResponse response) {
        RequestIdentifier.finish(request, nodeId);
    }
}
