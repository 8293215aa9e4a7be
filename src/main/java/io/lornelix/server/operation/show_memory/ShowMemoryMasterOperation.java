/*
 * Runs a show-memory query on the coordinating node and blocks until it is done. It stores a fresh
 * context on the request, sends a ShowMemoryRequest to every node or to one node, and records the
 * number of nodes reached as submitted tasks. It then waits for the request to finish. Replies
 * arrive through the two handlers: vtable responses fill the context, and each summary response
 * marks its node finished. Once the wait ends, the rows are appended to the request and the
 * context is removed.
 */
package io.lornelix.server.operation.show_memory;

import io.lornelix.server.Request;
import io.lornelix.server.RequestIdentifier;
import io.lornelix.server.events.QueryInfo;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.RequestNetMessageHandler;
import io.lornelix.server.net.message.ShowMemoryRequest;
import io.lornelix.server.net.message.ShowMemorySummaryResponse;
import io.lornelix.server.net.message.ShowMemoryVTableResponse;
import io.lornelix.server.net.utils.ChannelFutureUtils;
import io.lornelix.tree.SQL;

import java.io.IOException;
import java.util.Map;

public class ShowMemoryMasterOperation {

    /**
     * The attribute must be set before the messages are sent, otherwise the handlers would find no
     * context and drop the responses.
     */
    public static void execute(Request request) throws IOException {
        ShowMemoryContext showMemory = new ShowMemoryContext();
        request.setAttribute(ShowMemoryContext.ATTRIBUTE_KEY, showMemory);
        request.getSql().setOperation(SQL.Operation.SHOW_MEMORY);

        int nodeCount = sendMemoryRequest(request);
        request.getInfos().addSubmittedTask(nodeCount);

        request.waitFinished();

        // The cross-node total row is added only when more than one node was asked; with a single
        // node it would repeat that node's total.
        appendResults(request, showMemory, 1 < nodeCount);

        request.removeAttribute(ShowMemoryContext.ATTRIBUTE_KEY);
    }

    private static int sendMemoryRequest(Request request) {
        ShowMemoryRequest memoryRequest = buildMessage(request);
        SQL sql = request.getSql();
        // The value is either "all", in any case, or a node id; any other text makes parseInt
        // throw NumberFormatException.
        if ("all".equalsIgnoreCase(sql.getShowOpLike())) {
            // If a send fails, the request is finished so that waitFinished does not block on that
            // node.
            return NetworkService.instance().sendToAllNodes(memoryRequest, ChannelFutureUtils.doOnError(request::finish));
        } else {
            int nodeId = Integer.parseInt(sql.getShowOpLike());
            return NetworkService.instance().sendToNode(nodeId, memoryRequest, ChannelFutureUtils.doOnError(request::finish));
        }
    }

    private static ShowMemoryRequest buildMessage(Request request) {
        QueryInfo info = request.getInfos();
        SQL sql = request.getSql();
        ShowMemoryRequest.Builder builder = ShowMemoryRequest.newBuilder()
                .setRequestUniqueId(info.getUniqueId())
                .setUser(sql.getUser())
                .setBypassPrivileges(request.bypassPrivileges());
        // The table name is set only when the query names a vtable; otherwise the nodes report
        // every table the user may see.
        if (null != sql.getVTable()) {
            builder.setTableName(sql.getVTable().getFullName());
        }
        return builder.build();
    }

    /**
     * The total row comes first, then each node's rows in ascending node id order.
     */
    private static void appendResults(Request request, ShowMemoryContext showMemory, boolean addTotal) {
        if (addTotal) {
            request.appendResults(showMemory.computeTotalForAllNodes());
        }
        showMemory.results()
                .entrySet()
                .stream()
                .sorted(Map.Entry.comparingByKey())
                .map(Map.Entry::getValue)
                .forEach(request::appendResults);
    }

    @RequestNetMessageHandler
    public static void onShowMemoryVTableResponse(int nodeId, Request request, ShowMemoryVTableResponse showMemoryVTableResponse) {
        // Responses that arrive after the attribute has been removed find no context and are
        // ignored.
        request.<ShowMemoryContext>getAttribute(ShowMemoryContext.ATTRIBUTE_KEY)
                .ifPresent(showMemory -> showMemory.addVTableResponse(nodeId, showMemoryVTableResponse));
    }

    @RequestNetMessageHandler
    public static void onShowMemorySummaryResponse(int nodeId, Request request, ShowMemorySummaryResponse showMemorySummaryResponse) {
        request.<ShowMemoryContext>getAttribute(ShowMemoryContext.ATTRIBUTE_KEY)
                .ifPresent(showMemory -> showMemory.addSummaryResponse(nodeId, showMemorySummaryResponse));
        // The node is marked finished even when no context is present, so the pending task count
        // still drops.
        RequestIdentifier.finish(request, nodeId);
    }

}
