/*
 * On a pool thread, builds a map from each node address in the clustering status to its monitor
 * port and sends it back to the requesting node.
 */
package io.lornelix.server.operation.show_masters;

import io.lornelix.clustering.api.node.NodeStatus;
import io.lornelix.server.NodeServer;
import io.lornelix.server.clustering.ClusteringService;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.ShowMastersRequest;
import io.lornelix.server.net.message.ShowMastersResponse;

import java.util.Map;
import java.util.stream.Collectors;

public class ShowMastersNodeOperation {

  @NetMessageHandler
  public static void execute(int nodeId, ShowMastersRequest request) {
    NodeServer.executeOnPool(() -> doExecute(nodeId, request.getRequestUniqueId()));
  }

  private static void doExecute(int nodeId, int requestId) {
    Map<String, Integer> monitorPorts = ClusteringService.instance()
            .serverClusterStatus()
            .allNodeStatus()
            .stream()
            .collect(Collectors.toMap(NodeStatus::nodeAddress,
                    NodeStatus::monitorPort,
            (monitorPort1, monitorPort2) -> monitorPort1
    ));

    ShowMastersResponse showMastersResponse = ShowMastersResponse.newBuilder()
            .setRequestUniqueId(requestId)
            .putAllMonitorPorts(monitorPorts)
            .build();

    // The reply goes to the node that sent the request.
    NetworkService.instance().sendToNode(nodeId, showMastersResponse);
  }
}
