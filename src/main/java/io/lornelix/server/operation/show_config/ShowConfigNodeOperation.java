package io.lornelix.server.operation.show_config;

import io.lornelix.conf.ConfOption;
import io.lornelix.conf.ConfOptions;
import io.lornelix.server.NodeServer;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.ShowConfigRequest;
import io.lornelix.server.net.message.ShowConfigResponse;

import java.util.Map;
import java.util.stream.Collectors;

/**
 * Defines how to get the current configuration from a node server.
 */
public class ShowConfigNodeOperation {

    /**
     * Executes SHOW CONFIG on calling node-server.
     */
    @NetMessageHandler
    public static void execute(int nodeId, ShowConfigRequest configRequest) {
        NodeServer.executeOnPool(() -> doExecute(nodeId, configRequest.getRequestUniqueId()));
    }

    private static void doExecute(int nodeId, int requestId) {
        // Collectors.toMap throws on duplicate keys and on null values, so retrieveConfOptionValue
        // never returns null.
        Map<String, String> confOptions = ConfOptions.allAllowedInShowConfig().stream()
                .collect(Collectors.toMap(ConfOption::getKey, ShowConfigNodeOperation::retrieveConfOptionValue));

        // send a response and fulfil it with current configuration
        ShowConfigResponse showConfigResponse = ShowConfigResponse.newBuilder()
                .setRequestUniqueId(requestId)
                .putAllConfOptions(confOptions)
                .build();
        // The reply goes to nodeId, the node that sent the request.
        NetworkService.instance().sendToNode(nodeId, showConfigResponse);
    }

    /**
     * Returns the displayed value of the option, masked if it must not be shown.
     */
    private static String retrieveConfOptionValue(ConfOption confOption) {
        // A masked option never sends its real value over the network.
        if (confOption.isNoValueInShowConfig()) {
            return "*******";
        }
        String value = confOption.buildDisplayValue();
        // A null value becomes an empty string because toMap rejects null values.
        return null == value ? "" : value;
    }

}
