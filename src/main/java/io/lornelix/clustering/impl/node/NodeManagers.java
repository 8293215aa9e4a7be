package io.lornelix.clustering.impl.node;

import io.lornelix.clustering.api.common.NodeConfiguration;
import io.lornelix.clustering.api.node.NodeContext;
import io.lornelix.clustering.api.node.NodeInterface;
import io.lornelix.clustering.api.node.NodeManager;

import java.util.concurrent.ScheduledExecutorService;

/**
 * Main class for creating node managers
 */
public class NodeManagers {

    /**
     * Create a node manager from specified parameters
     *
     * @param scheduledExecutorService the scheduled executor service to use
     * @param nodeConfiguration        the node configuration to use
     * @param nodeInterface            the node interface to use
     * @return a node manager
     */
    public static NodeManager createNodeManager(ScheduledExecutorService scheduledExecutorService, NodeConfiguration nodeConfiguration,
                                                NodeInterface nodeInterface) {
        // The context and the manager get the same interface and configuration instances, so
        // configuration changes made through the context are seen by the manager.
        NodeContext nodeContext = new SimpleNodeContext(nodeInterface, nodeConfiguration);
        return new SimpleNodeManager(scheduledExecutorService, nodeConfiguration, nodeInterface, nodeContext);
    }

}
