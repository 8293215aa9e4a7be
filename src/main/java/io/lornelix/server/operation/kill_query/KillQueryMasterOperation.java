/*
 * Broadcasts a kill order for one query to all nodes in one of two modes: a fire-and-forget
 * notification, or a request whose acknowledgements are awaited. In the waiting mode, a
 * SimpleMasterOperationContext is stored on the Request under a class-wide key.
 * onKillQueryResponse looks that context up for each node's KillQueryResponse and counts the
 * reply. A failed send is counted through the same responseReceived call. The attribute is removed
 * once waiting ends, whether it ends normally or by exception.
 */
package io.lornelix.server.operation.kill_query;

import io.lornelix.KillQueryManager;
import io.lornelix.server.Request;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.RequestNetMessageHandler;
import io.lornelix.server.net.message.KillQueryNotification;
import io.lornelix.server.net.message.KillQueryRequest;
import io.lornelix.server.net.message.KillQueryResponse;
import io.lornelix.server.net.utils.ChannelFutureUtils;
import io.lornelix.server.operation.SimpleMasterOperationContext;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Node-Master-side chain to send kill-query notifications to node that are processing queries.
 */
public class KillQueryMasterOperation {
    private static final Logger LOGGER = LogManager.getLogger(KillQueryMasterOperation.class);
    /**
     * Request attribute key, derived from the class name, under which the waiting context is
     * stored and later found by the response handler.
     */
    private static final String ATTRIBUTE_KEY = KillQueryMasterOperation.class.getName();

    /**
     * Send kill-broadcast message to all nodes.
     *
     * @param killContext kill-context
     */
    public static void execute(KillQueryManager.KillContext killContext) {
        // A null message and an absent table name are both sent as "". The node side therefore
        // receives "" when no table was given.
        var killQueryNotification = KillQueryNotification.newBuilder()
                .setRequestUniqueId(killContext.getUniqueId())
                .setKillReason(killContext.getReason().name())
                .setMessage(null == killContext.getMessage() ? "" : killContext.getMessage())
                .setTableFullName(killContext.getTableFullName().orElse(""))
                .build();
        // Fire-and-forget: nothing waits on the nodes, and a send failure is only logged.
        NetworkService.instance().sendToAllNodes(killQueryNotification,
                ChannelFutureUtils.doOnError(() -> onSendError(killContext)));
    }

    private static void onSendError(KillQueryManager.KillContext killContext) {
        LOGGER.warn("Unable to send kill-query notification for request: {} to all nodes", killContext.getUniqueId());
    }

    /**
     * Send kill-broadcast message and waits acknowledgement from nodes.
     *
     * @param request     request attached to kill broadcast
     * @param killContext kill-context
     * @throws IOException if network error occur
     */
    public static void executeAndWaitAcknowledgement(Request request,
                                                     KillQueryManager.KillContext killContext) throws IOException {
        var context = new SimpleMasterOperationContext();
        // The context is attached before anything is sent, so a response arriving immediately
        // already finds it through onKillQueryResponse.
        request.setAttribute(ATTRIBUTE_KEY, context);
        try {
            var killQueryRequest = KillQueryRequest.newBuilder()
                    .setRequestUniqueId(killContext.getUniqueId())
                    .setKillReason(killContext.getReason().name())
                    .setMessage(null == killContext.getMessage() ? "" : killContext.getMessage())
                    .setTableFullName(killContext.getTableFullName().orElse(""))
                    .build();
            int submittedNodes = NetworkService.instance().sendToAllNodes(killQueryRequest,
                    ChannelFutureUtils.doOnError(() -> onSendError(context, killContext)));
            // The number of nodes reached is recorded only after sendToAllNodes returns;
            // responseReceived calls from fast replies or failed sends may already have happened
            // by then.
            context.setSubmittedNodes(submittedNodes);
            // Blocks the caller on the context's synchronizer, which is fed by responseReceived.
            request.waitFinished(context.responseReceivedSynchronizer());
        } finally {
            // Removed in finally so that replies arriving after the wait, or after a failure, find
            // no context and are dropped by the ifPresent in onKillQueryResponse.
            request.removeAttribute(ATTRIBUTE_KEY);
        }
    }


    /**
     * A failed send is counted as a received response, so the wait tally includes the node that
     * could not be reached.
     */
    private static void onSendError(SimpleMasterOperationContext context, KillQueryManager.KillContext killContext) {
        LOGGER.warn("Unable to send kill-query notification for request: {} to all nodes", killContext.getUniqueId());
        context.responseReceived();
    }

    /**
     * Message-handler for kill-query response message on Node-Master side.
     *
     * @param nodeId   id of node
     * @param request  request attached to response
     * @param response response received
     */
    @RequestNetMessageHandler
    public static void onKillQueryResponse(int nodeId,
                                           Request request,
                                           KillQueryResponse response) {
        // When no context is attached (fire-and-forget mode, or the wait already ended), the
        // response is ignored.
        request.<SimpleMasterOperationContext>getAttribute(ATTRIBUTE_KEY).ifPresent(SimpleMasterOperationContext::responseReceived);

    }


}
