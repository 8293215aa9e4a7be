package io.lornelix.clustering.api.cluster;

import io.lornelix.clustering.api.common.NodeStatusUpdate;
import io.lornelix.clustering.api.node.NodeStatus;

import java.util.Collection;

/**
 * A Server status port; receive and hold the status of all nodes.
 */
public interface ServerClusterStatus {
    /**
     * Get all the node statuses.
     *
     * @return all the node statuses.
     */
    Collection<NodeStatus> allNodeStatus();

    /**
     * Handle an 'update-node-status' message sent by the Node.
     *
     * @param nodeStatusUpdate the received node status update.
     */
    void handleUpdateNodeStatus(NodeStatusUpdate nodeStatusUpdate);
}
