/*
 * Broadcasts a USE request for one schema to every node and blocks the calling request until the
 * nodes have answered or a send fails. The execute overloads build the message from the request's
 * query info and parsed SQL, record how many sends were submitted, then wait on the request. The
 * two annotated handlers receive each node's reply and mark that node finished, storing the node's
 * error message first when the reply is an error.
 */
package io.lornelix.server.operation.use;

import io.lornelix.server.Request;
import io.lornelix.server.RequestHelper;
import io.lornelix.server.RequestIdentifier;
import io.lornelix.server.events.QueryInfo;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.RequestNetMessageHandler;
import io.lornelix.server.net.message.UseErrorResponse;
import io.lornelix.server.net.message.UseRequest;
import io.lornelix.server.net.message.UseSuccessfulResponse;
import io.lornelix.server.net.utils.ChannelFutureUtils;
import io.lornelix.tree.SQL;

public class UseMasterOperation {

    /**
     * Uses the schema named in the parsed SQL; the other overload lets a caller name the schema
     * directly.
     */
    public static void execute(Request request) throws Exception {
        SQL sql = request.getSql();
        execute(request, sql.getSchema());
    }

    public static void execute(Request request, String schemaName) throws Exception {
        QueryInfo info = request.getInfos();
        SQL sql = request.getSql();
        UseRequest useRequest = UseRequest.newBuilder()
            .setRequestUniqueId(info.getUniqueId())
            .setUser(sql.getUser())
            .setSessionId(sql.getHiveSessionId())
            .setSchemaName(schemaName)
            .build();
        int nbTaskSubmitted = NetworkService
            .instance()
            .sendToAllNodes(useRequest, ChannelFutureUtils.doOnError(() -> onSendError(request)));
        // Registers how many node replies the request should expect before waiting on them.
        info.addSubmittedTask(nbTaskSubmitted);
        request.waitFinished();
    }

    @RequestNetMessageHandler
    public static void onUseSuccessfulResponse(int nodeId, Request request, UseSuccessfulResponse response) {
        RequestIdentifier.finish(request, nodeId);
    }

    @RequestNetMessageHandler
    public static void onUseErrorResponse(int nodeId, Request request, UseErrorResponse response) {
        RequestHelper.setErrorFromNode(request, response.getErrorMessage(), nodeId);
        RequestIdentifier.finish(request, nodeId);
    }

    /**
     * A failed send ends the whole request at once with one generic error instead of waiting for
     * that node's reply.
     */
    private static void onSendError(Request request) {
        request.setError("Cannot send USE request to node-server");
        request.finish();
    }

}
