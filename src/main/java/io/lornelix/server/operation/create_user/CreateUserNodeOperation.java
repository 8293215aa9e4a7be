package io.lornelix.server.operation.create_user;

import io.lornelix.admin.HiveAuthProvider;
import io.lornelix.server.NodeServer;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.CreateUserRequest;
import io.lornelix.server.net.message.CreateUserResponse;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * CREATE USER operation executed on each node.
 */
public class CreateUserNodeOperation {

    /**
     * Logger
     */
    private static final Logger LOGGER = LogManager.getLogger(CreateUserNodeOperation.class);

    /**
     * Execute the CREATE USER request
     *
     * @param masterNodeId where to send the response
     * @param request      to execute
     */
    @NetMessageHandler
    public static void execute(int masterNodeId, CreateUserRequest request) {
        // The work runs on the node pool, so the network handler does not block while the user is
        // added.
        NodeServer.executeOnPool(() -> doExecute(masterNodeId, request));
    }

    /**
     * Run the CREATE USER request
     *
     * @param masterNodeId where to send response
     * @param request      to execute
     */
    private static void doExecute(int masterNodeId, CreateUserRequest request) {
        // Stays null when the user is added. The response then has no error message, and the
        // master reads that as success.
        String errorMessage = null;

        try {
            // add user on this node
            HiveAuthProvider.addUser(request.getName(), request.getPassword());
        } catch (IOException e) {
            LOGGER.error("I/O error while creating new user: '{}'", request.getName(), e);
            // Only the exception message is returned to the master; the full stack trace stays in
            // this node's log.
            errorMessage = e.getMessage();
        }

        // send response to master
        CreateUserResponse.Builder builder = CreateUserResponse.newBuilder().setRequestUniqueId(request.getRequestUniqueId());
        // The error message is set only on failure, because the master uses hasErrorMessage to
        // tell the two outcomes apart.
        if (null != errorMessage) {
            builder.setErrorMessage(errorMessage);
        }
        NetworkService.instance().sendToNode(masterNodeId, builder.build());
    }
}
