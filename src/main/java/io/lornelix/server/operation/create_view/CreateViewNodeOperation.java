package io.lornelix.server.operation.create_view;

import io.lornelix.View;
import io.lornelix.server.Cluster;
import io.lornelix.server.NodeServer;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.CreateViewErrorResponse;
import io.lornelix.server.net.message.CreateViewRequest;
import io.lornelix.server.net.message.CreateViewSuccessfulResponse;
import io.lornelix.tree.SQL;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Node operation to manage CREATE VIEW in cluster.
 * <p>
 * Executed on every node.
 */
public class CreateViewNodeOperation {

    /**
     * Logger
     */
    private static final Logger LOGGER = LogManager.getLogger(CreateViewNodeOperation.class);

    /**
     * Execute on each node-server the CREATE VIEW request and return either a successful
     * or an error response depending on request result to master.
     *
     * @param masterNodeId      on which send response
     * @param createViewRequest to execute
     */
    @NetMessageHandler
    public static void executeCreateView(int masterNodeId, CreateViewRequest createViewRequest) {
        // The work runs on the node pool, so the network handler returns without waiting for the
        // view to be created.
        NodeServer.executeOnPool(() -> doExecuteCreateView(masterNodeId, createViewRequest));
    }

    /**
     * Execute the CREATE VIEW operation from CREATE VIEW request
     *
     * @param masterNodeId      on which send response
     * @param createViewRequest to execute
     */
    private static void doExecuteCreateView(int masterNodeId, CreateViewRequest createViewRequest) {
        // The node parses the statement text sent by the master again, as a CREATE_VIEW operation,
        // with the master's user and session id.
        SQL sql = SQL.create(createViewRequest.getStatement(),
                null,
                false,
                createViewRequest.getUser(),
                false,
                createViewRequest.getSessionId(),
                SQL.Operation.CREATE_VIEW
        );

        // A parse error goes back as a response instead of an exception, so the master still gets
        // an answer from this node.
        if (StringUtils.isNotEmpty(sql.getError())) {
            sendCreateViewErrorResponse(masterNodeId, createViewRequest, sql.getError());
            return;
        }

        View view = sql.getView();
        // Without a view there is nothing to create. Sending an error response keeps the master
        // from waiting on this node.
        if (null == view) {
            sendCreateViewErrorResponse(masterNodeId, createViewRequest,
                    "Cannot process CREATE VIEW operation, view not found.");
            return;
        }

        doExecuteCreateView(masterNodeId, createViewRequest, view);
    }

    /**
     * Do execute the CREATE VIEW operation
     *
     * @param masterNodeId      on which send response
     * @param createViewRequest to execute
     * @param view              associated to the operation
     */
    private static void doExecuteCreateView(int masterNodeId, CreateViewRequest createViewRequest, View view) {
        try {
            // This check sits inside the try, so if it throws, the master receives an error
            // response instead of the failure staying on this node.
            Cluster.getInstance().getStatus().handleCriticalError();

            view.create(createViewRequest.getUser(), createViewRequest.getStatement());

            sendCreateViewSuccessfulResponse(masterNodeId, createViewRequest);
        } catch (Exception e) {
            // Any exception becomes an error message that carries the view name and the cause, and
            // it is logged both here and on the master.
            String message = "An error occurred for view " + view.getFullName() +
                    " during CREATE VIEW operation: " + e.getMessage();
            LOGGER.error(message, e);
            sendCreateViewErrorResponse(masterNodeId, createViewRequest, message);
        }
    }

    /**
     * Send successful response of CREATE VIEW operation on node
     *
     * @param masterNodeId      on which send response
     * @param createViewRequest to process
     */
    private static void sendCreateViewSuccessfulResponse(int masterNodeId, CreateViewRequest createViewRequest) {
        // Only the request id is sent back; the master uses it to match the answer to the waiting
        // request.
        CreateViewSuccessfulResponse response = CreateViewSuccessfulResponse.newBuilder()
                .setRequestUniqueId(createViewRequest.getRequestUniqueId())
                .build();

        NetworkService.instance().sendToNode(masterNodeId, response);
    }

    /**
     * Send an error message to master node-server
     *
     * @param masterNodeId      on which send response
     * @param createViewRequest to process
     * @param errorMessage      to send
     */
    private static void sendCreateViewErrorResponse(int masterNodeId, CreateViewRequest createViewRequest,
                                                    String errorMessage) {
        CreateViewErrorResponse response = CreateViewErrorResponse.newBuilder()
                .setRequestUniqueId(createViewRequest.getRequestUniqueId())
                .setErrorMessage(errorMessage)
                .build();

        NetworkService.instance().sendToNode(masterNodeId, response);
    }

}
