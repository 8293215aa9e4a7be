/*
 * Keeps the latest status reported by each node, keyed by node address, and returns only statuses
 * updated within a time-to-live. Each update arrives as raw values that are converted into typed
 * node and remote-connection states. It replaces any earlier entry for the same address.
 */
package io.lornelix.clustering.impl.cluster;

import io.lornelix.clustering.api.cluster.ServerClusterStatus;
import io.lornelix.clustering.api.common.NodeStatusUpdate;
import io.lornelix.clustering.api.common.RemoteNodeStatus;
import io.lornelix.clustering.api.node.NodeStateName;
import io.lornelix.clustering.api.node.NodeStatus;
import io.lornelix.clustering.impl.node.SimpleNodeStatus;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class SimpleServerClusterStatus implements ServerClusterStatus {
    private final Map<String, NodeStatus> nodeStatusMap = new ConcurrentHashMap<>();
    private final long nodeStatusTtlMillis;

    public SimpleServerClusterStatus(long nodeStatusTtlMillis) {
        this.nodeStatusTtlMillis = nodeStatusTtlMillis;
    }

    @Override
    public Collection<NodeStatus> allNodeStatus() {
        // Example: a TTL of 5000 ms at time 100000 gives a cutoff of 95000, so a status updated at
        // 94999 is left out and one at 95000 is kept. Stale entries stay in the map and show again
        // only after a fresh update. The update time comes from the report and is compared with
        // the local clock.
        long minimalTimeMillis = System.currentTimeMillis() - nodeStatusTtlMillis;
        return nodeStatusMap.values().stream()
                .filter(nodeStatus -> minimalTimeMillis <= nodeStatus.updateTime())
                .collect(Collectors.toList());
    }

    @Override
    public void handleUpdateNodeStatus(NodeStatusUpdate nodeStatusUpdate) {
        // Enum valueOf throws IllegalArgumentException for an unknown name, here and for the node
        // state below, so such an update fails before the map is touched.
        Map<String, RemoteNodeStatus> otherNodeStatus = nodeStatusUpdate.remoteNodeStatus().entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> RemoteNodeStatus.valueOf(entry.getValue())));
        NodeStatus nodeStatus = new SimpleNodeStatus(nodeStatusUpdate.updateTime(), nodeStatusUpdate.nodeAddress(),
                nodeStatusUpdate.monitorPort(), nodeStatusUpdate.initializationId(), NodeStateName.valueOf(nodeStatusUpdate.nodeState()),
                otherNodeStatus, nodeStatusUpdate.nodeIdentifier(), nodeStatusUpdate.currentProgression(), nodeStatusUpdate.totalProgression(),
                nodeStatusUpdate.criticalErrorMessage());
        // No update times are compared, so the last report received for an address wins, even if
        // it is older.
        nodeStatusMap.put(nodeStatus.nodeAddress(), nodeStatus);
    }
}
