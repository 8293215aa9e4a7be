/*
 * Handles kill orders from the master on a node: both handlers pass the work to
 * NodeServer.executeOnPool, rebuild a KillContext from the message fields and hand it to
 * KillQueryManager. When the reason is INDEX_TOO_BIG and a table name is present, that table's
 * VTable is also marked as load-too-big. Only the request variant replies with a
 * KillQueryResponse. It sends that reply both after a successful kill and after an IOException, so
 * the master's waiting context counts this node in either case.
 */
package io.lornelix.server.operation.kill_query;

import io.lornelix.KillQueryManager;
import io.lornelix.Schemas;
import io.lornelix.server.NodeServer;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.KillQueryNotification;
import io.lornelix.server.net.message.KillQueryRequest;
import io.lornelix.server.net.message.KillQueryResponse;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Message-handler to process kill-request received from Master.
 */
public class KillQueryNodeOperation {
    private static final Logger LOGGER = LogManager.getLogger(KillQueryNodeOperation.class);

    /**
     * Message-handler to perform kill-operation.
     *
     * @param nodeId                 id of master
     * @param killQueryNotification notification received from master
     */
    @NetMessageHandler
    public static void handleKillQueryNotification(int nodeId, KillQueryNotification killQueryNotification) {
        // The notification is processed on the pool rather than inside the handler call, and no
        // reply is sent back.
        NodeServer.executeOnPool(() -> executeKillQueryNotification(killQueryNotification));
    }

    private static void executeKillQueryNotification(KillQueryNotification killQueryNotification) {
        try {
            // The reason travels as an enum name and is turned back with valueOf; only IOException
            // is caught here, so an unmatched name surfaces as IllegalArgumentException from the
            // pool task.
            executeKill(killQueryNotification.getRequestUniqueId(),
                    KillQueryManager.KillReason.valueOf(killQueryNotification.getKillReason()),
                    killQueryNotification.getMessage(),
                    killQueryNotification.getTableFullName()
            );
        } catch (IOException ie) {
            LOGGER.warn("Unexpected I/O error while processing kill-query-notification for request: {}",
                    killQueryNotification.getRequestUniqueId());
        }

    }


    /**
     * Message-handler to perform kill-operation.
     *
     * @param nodeId       id of master
     * @param killQueryRequest request received from master
     */
    @NetMessageHandler
    public static void handleKillQueryRequest(int nodeId, KillQueryRequest killQueryRequest) {
        NodeServer.executeOnPool(() -> executeKillQueryRequest(nodeId, killQueryRequest));
    }

    private static void executeKillQueryRequest(int nodeId, KillQueryRequest request) {
        try {
            executeKill(request.getRequestUniqueId(),
                    KillQueryManager.KillReason.valueOf(request.getKillReason()),
                    request.getMessage(),
                    request.getTableFullName()
            );
            // The acknowledgement carries only the request id, matching what the master's waiting
            // context counts.
            sendKillQueryResponse(nodeId, request.getRequestUniqueId());
        } catch (IOException ie) {
            LOGGER.warn("Unexpected I/O error while processing kill-query-request for request: {}",
                    request.getRequestUniqueId());
            // The reply is also sent on I/O failure, so the master does not go without this node's
            // acknowledgement.
            sendKillQueryResponse(nodeId, request.getRequestUniqueId());
        }


    }

    private static void executeKill(int requestId, KillQueryManager.KillReason killReason, String message, String tableFullName) throws IOException{
        KillQueryManager.KillContext killContext = new KillQueryManager.KillContext(
                requestId,
                killReason,
                message,
                tableFullName
        );
        KillQueryManager.getInstance().kill(killContext);
        // The master sends "" when no table is known; the isEmpty filter drops that case, so only
        // a named table is resolved through Schemas and flagged.
        if (killContext.getReason() == KillQueryManager.KillReason.INDEX_TOO_BIG) {
            killContext.getTableFullName()
                    .filter(s -> !StringUtils.isEmpty(s))
                    .map(Schemas::getTableFromName)
                    .map(Schemas::getVTable)
                    .ifPresent(vTable -> vTable.setLoadTooBig(true));
        }
    }



    /**
     * Builds a reply holding only the request id and sends it back to the node the request came
     * from.
     */
    private static void sendKillQueryResponse(int nodeId, int requestId) {
        var response = KillQueryResponse.newBuilder().setRequestUniqueId(requestId).build();
        NetworkService.instance().sendToNode(nodeId, response);
    }
}
