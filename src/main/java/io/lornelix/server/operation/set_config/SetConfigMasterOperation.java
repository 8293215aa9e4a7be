package io.lornelix.server.operation.set_config;

import io.lornelix.conf.ConfOptions;
import io.lornelix.server.Client;
import io.lornelix.server.Request;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.RequestNetMessageHandler;
import io.lornelix.server.net.message.SetConfigRequest;
import io.lornelix.server.net.message.SetConfigResponse;
import io.lornelix.server.net.utils.ChannelFutureUtils;

import java.io.IOException;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Defines how to process SET configuration option on master-server side.
 */
public class SetConfigMasterOperation {

    /**
     * Logger dedicated to SetConfigMasterOperation.
     */
    private static final Logger LOGGER = LogManager.getLogger(SetConfigMasterOperation.class);

    /**
     * Executes SET configuration option locally and on all other server-nodes.
     */
    public static void execute(Request request) throws IOException {
        Map.Entry<String, String> entryToSet = request.getSql().getEntryToSet();
        String key = entryToSet.getKey();
        String value = entryToSet.getValue();

        LOGGER.info("Update configuration property: '{}'", key);

        // The master applies the value to itself here. The broadcast below leaves the local node
        // out, so it is not applied twice.
        ConfOptions.updateValue(key, value, false);
        int nodeCount = sendSetConfigRequest(request, key, value);

        // waiting for all nodes response
        request.getInfos().addSubmittedTask(nodeCount);
        // Waits for one finish per submitted node. A finish comes either from a SetConfigResponse
        // or from a failed send.
        request.waitFinished();
    }

    /**
     * Sends SetConfigRequest to all node-server but the calling master-server.
     */
    private static int sendSetConfigRequest(Request request, String key, String value) {
        SetConfigRequest setConfigRequest = SetConfigRequest.newBuilder()
                .setRequestUniqueId(request.getId())
                .setKey(key)
                .setValue(value)
                .build();
        // This node is excluded from the broadcast because it already updated its own
        // configuration.
        int localNodeId = Client.get().getNodeIdentifier();
        return NetworkService.instance()
                .sendToAllNodesButOne(localNodeId,
                        setConfigRequest,
                        ChannelFutureUtils.doOnError(() -> onSendError(request)));
    }

    private static void onSendError(Request request) {
        // A failed send still calls finish, so the wait counts that node as done instead of
        // waiting for a reply that never comes.
        request.setError("Cannot send SET command to one node-server");
        request.finish();
    }

    /**
     * Each time a SetConfigResponse is received, increments the number of response and
     * notifies the synchronized request if all nodes have responded, so execution can continue.
     */
    @RequestNetMessageHandler
    public static void onSetConfigResponse(int nodeId, Request request, SetConfigResponse response) {
        // all is well, request can finish
        request.finish();
    }

}
