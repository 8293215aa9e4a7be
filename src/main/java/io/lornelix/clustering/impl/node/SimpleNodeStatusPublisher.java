/*
 * Publishes the node's status in one step: it asks the manager for a fresh snapshot and hands it
 * to the client cluster status sender. Each call builds a new snapshot, so the snapshot's time is
 * when publishing was requested.
 */
package io.lornelix.clustering.impl.node;

import io.lornelix.clustering.api.node.ClientClusterStatus;
import io.lornelix.clustering.api.node.NodeManager;
import io.lornelix.clustering.api.node.NodeStatus;
import io.lornelix.clustering.api.node.NodeStatusPublisher;

public class SimpleNodeStatusPublisher implements NodeStatusPublisher {

    private final NodeManager nodeManager;
    private final ClientClusterStatus clientClusterStatus;

    public SimpleNodeStatusPublisher(NodeManager nodeManager, ClientClusterStatus clientClusterStatus) {
        this.nodeManager = nodeManager;
        this.clientClusterStatus = clientClusterStatus;
    }

    @Override
    public void publishStatus() {
        NodeStatus nodeStatus = nodeManager.computeNodeStatus();
        clientClusterStatus.publishNodeStatus(nodeStatus);
    }

}
