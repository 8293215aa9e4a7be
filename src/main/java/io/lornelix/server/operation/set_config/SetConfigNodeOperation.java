package io.lornelix.server.operation.set_config;

import io.lornelix.conf.ConfOptions;
import io.lornelix.server.NodeServer;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.SetConfigRequest;
import io.lornelix.server.net.message.SetConfigResponse;

/**
 * Defines how to process SET configuration option on node-server side.
 */
public class SetConfigNodeOperation {

    /**
     * Executes SET configuration option on calling node-server.
     */
    @NetMessageHandler
    public static void execute(int nodeId, SetConfigRequest request) {
        // Runs on the node pool, off the thread that handled the message.
        NodeServer.executeOnPool(() -> doExecute(nodeId, request));
    }

    private static void doExecute(int nodeId, SetConfigRequest request) {
        // update remote conf
        ConfOptions.updateValue(request.getKey(), request.getValue(), false);

        // send a response to master-server to indicate execution has ended
        SetConfigResponse response = SetConfigResponse.newBuilder()
                .setRequestUniqueId(request.getRequestUniqueId())
                .build();
        // The reply goes to nodeId, the sender. It is built only after the update, so the master
        // resumes once this node is updated.
        NetworkService.instance().sendToNode(nodeId, response);
    }

}
