/*
 * Receives cluster-management messages and forwards them. Node status updates go to the server
 * cluster status, while arbiter alive requests and re-init requests go to the cluster manager.
 * Each handler is static and reaches its target through ClusteringService.instance() at call time.
 */
package io.lornelix.server.clustering.cluster;

import io.lornelix.clustering.api.common.NodeStatusUpdate;
import io.lornelix.server.clustering.ClusteringService;
import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.ArbiterAliveRequest;
import io.lornelix.server.net.message.ReInitCluster;
import io.lornelix.server.net.message.UpdateNodeStatus;

public class ClusterManagerMessageHandler {

    @NetMessageHandler
    public static void handleUpdateNodeStatus(int masterNodeId, UpdateNodeStatus updateNodeStatus) {
        // Copies the wire message into a NodeStatusUpdate field by field. The critical error
        // message is optional, so when the sender left it unset it becomes null rather than the
        // field's default value.
        NodeStatusUpdate nodeStatusUpdate = new NodeStatusUpdate(updateNodeStatus.getUpdateTime(),
                updateNodeStatus.getNodeAddress(),
                updateNodeStatus.getMonitorPort(),
                updateNodeStatus.getInitializationId(),
                updateNodeStatus.getNodeState(),
                updateNodeStatus.getRemoteNodeStatusMap(),
                updateNodeStatus.getNodeIdentifier(),
                updateNodeStatus.getCurrentProgression(),
                updateNodeStatus.getTotalProgression(),
                updateNodeStatus.hasCriticalErrorMessage() ? updateNodeStatus.getCriticalErrorMessage() : null);
        ClusteringService.instance().serverClusterStatus().handleUpdateNodeStatus(nodeStatusUpdate);
    }

    @NetMessageHandler
    public static void handleArbiterAliveRequest(int masterNodeId, ArbiterAliveRequest arbiterAliveRequest) {
        // Lets the cluster manager answer an arbiter's liveness check, handing on the arbiter's
        // node address and payload as received.
        ClusteringService.instance().clusterManager().handleArbiterAliveRequest(
                arbiterAliveRequest.getNodeAddress(),
                arbiterAliveRequest.getPayload()
        );
    }

    @NetMessageHandler
    public static void handleReInitCluster(int masterNodeId, ReInitCluster reInitCluster) {
        // Only the reload-warehouse flag is carried from the message to the cluster manager.
        ClusteringService.instance().clusterManager().handleReInitCluster(reInitCluster.getReloadWarehouse());
    }
}
