package io.lornelix.server.operation.show_config;

import io.lornelix.server.Request;
import io.lornelix.server.events.QueryInfo;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.RequestNetMessageHandler;
import io.lornelix.server.net.message.ShowConfigRequest;
import io.lornelix.server.net.message.ShowConfigResponse;
import io.lornelix.server.net.utils.ChannelFutureUtils;
import io.lornelix.tree.SQL;

import java.io.IOException;

/**
 * Defines how to show current configuration from master-server and node-server.
 * Responses from each node fill a ShowConfigContext collecting the results
 * retrieved from each node.
 */
public class ShowConfigMasterOperation {

    /**
     * Executes SHOW CONFIG on the requested nodes of the cluster. The caller waits until
     * all results from node-servers are received back to continue the execution.
     */
    public static void execute(Request request) throws IOException {
        // The context is registered before sending, so that every response finds it.
        ShowConfigContext showConfig = new ShowConfigContext();
        request.setAttribute(ShowConfigContext.ATTRIBUTE_KEY, showConfig);

        int nodeCount = sendConfigRequest(request);

        // waiting for all nodes response
        request.getInfos().addSubmittedTask(nodeCount);
        // Waits for nodeCount finishes: one for each response received, or one for each failed
        // send.
        request.waitFinished();

        // appends the results returned by the nodes
        request.appendResults(showConfig.getSortedResults());
        // Removed only after the results are read. A late response then only calls finish.
        request.removeAttribute(ShowConfigContext.ATTRIBUTE_KEY);
    }

    /**
     * Asynchronously sends ShowConfigRequest to all node-servers or to a single one.
     */
    private static int sendConfigRequest(Request request) {
        QueryInfo info = request.getInfos();
        ShowConfigRequest configRequest = ShowConfigRequest.newBuilder()
                .setRequestUniqueId(info.getUniqueId())
                .build();

        SQL sql = request.getSql();

        // either we send to all the node or one node depending on the SHOW CONFIG FOR orders
        if ("all".equalsIgnoreCase(sql.getShowOpLike())) {
            // The number of nodes reached becomes the count of finishes to wait for.
            return NetworkService.instance()
                    .sendToAllNodes(configRequest,
                            ChannelFutureUtils.doOnError(request::finish));
        } else {
            // Anything other than "all" (in any case) must be a node id. A non-numeric value
            // throws NumberFormatException before anything is sent.
            int nodeId = Integer.parseInt(sql.getShowOpLike());
            return NetworkService.instance()
                    .sendToNode(nodeId,
                            configRequest,
                            ChannelFutureUtils.doOnError(request::finish));
        }
    }

    /**
     * Appends ShowConfigResponse to the show config started by the request. Notify the
     * synchronized stop condition when all configurations have been received.
     */
    @RequestNetMessageHandler
    public static void onShowConfigResponse(int nodeId, Request request, ShowConfigResponse showConfigResponse) {
        // Results are stored before finish is called, so they are in the context when the wait
        // ends.
        request.<ShowConfigContext>getAttribute(ShowConfigContext.ATTRIBUTE_KEY)
                .ifPresent(showConfig -> showConfig.addNodeResponse(nodeId, showConfigResponse.getConfOptionsMap()));
        request.finish();
    }

}
