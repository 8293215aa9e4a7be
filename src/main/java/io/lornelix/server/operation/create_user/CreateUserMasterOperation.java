package io.lornelix.server.operation.create_user;

import io.lornelix.admin.HiveAuthProvider;
import io.lornelix.server.Request;
import io.lornelix.server.RequestHelper;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.RequestNetMessageHandler;
import io.lornelix.server.net.message.CreateUserRequest;
import io.lornelix.server.net.message.CreateUserResponse;
import io.lornelix.server.net.utils.ChannelFutureUtils;

import java.io.IOException;

import org.apache.logging.log4j.Level;

/**
 * CREATE USER operation executed on master.
 */
public class CreateUserMasterOperation {

    /**
     * Execute CREATE USER on all nodes
     *
     * @param request to execute
     * @throws IOException if an error occurs during network transmission
     */
    public static void execute(Request request) throws IOException {
        HiveAuthProvider.User user = request.getSql().getCreateUser();

        CreateUserRequest createUserRequest = CreateUserRequest.newBuilder()
                .setRequestUniqueId(request.getId())
                .setName(user.getName())
                .setPassword(user.getPassword())
                .build();

        // One answer is expected from each node the request reached. The password travels inside
        // the request to every node.
        int submittedNodes = NetworkService.instance().sendToAllNodes(createUserRequest,
                ChannelFutureUtils.doOnError(() -> onSendError(request)));
        request.getInfos().addSubmittedTask(submittedNodes);

        request.waitFinished();
    }

    /**
     * Handle an error during CREATE USER network sending
     *
     * @param request where the error occurred
     */
    private static void onSendError(Request request) {
        // A failed send still counts as a finished task. Without that, waitFinished would wait for
        // an answer that never arrives.
        RequestHelper.handleError(request, "Unable to send CreateUserRequest to one node", Level.ERROR);
        request.getInfos().incrementFinishedTask();
    }

    /**
     * Handle response of CREATE USER operation on another node
     *
     * @param nodeId   where message is coming from
     * @param request  where response is coming from
     * @param response of the node
     */
    @RequestNetMessageHandler
    public static void onCreateUserResponse(int nodeId, Request request, CreateUserResponse response) {
        // The task is counted whether or not there is an error, so one failing node does not stop
        // the wait. Nothing is rolled back here.
        if (response.hasErrorMessage()) {
            RequestHelper.handleError(request, response.getErrorMessage(), Level.ERROR);
        }
        request.getInfos().incrementFinishedTask();
    }

}
