/*
 * Acts as the node's starting state. On entry, and on every retry after that, it checks whether
 * the configuration holds a node address and a present primary node address. When both are there
 * it moves to bootstrap; otherwise it schedules itself again after the configured iteration step.
 * Open and suspend messages are only logged here.
 */
package io.lornelix.clustering.impl.node;

import io.lornelix.clustering.api.common.NodeConfiguration;
import io.lornelix.clustering.api.node.NodeContext;
import io.lornelix.clustering.api.node.NodeManager;
import io.lornelix.clustering.api.node.NodeState;
import io.lornelix.clustering.api.node.NodeStateName;

import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class WaitForConfigurationNodeState implements NodeState {

    private static final Logger LOGGER = LogManager.getLogger(WaitForConfigurationNodeState.class);

    @Override
    public NodeStateName nodeState() {
        return NodeStateName.WAIT_FOR_CONFIGURATION;
    }

    @Override
    public void onEnter(NodeManager manager, NodeContext context) {
        tryMoveToBootstrap(manager, context);
    }

    private static void tryMoveToBootstrap(NodeManager manager, NodeContext context) {
        NodeConfiguration configuration = context.configuration();
        // The primary address Optional is itself checked for null before isPresent, so a null
        // Optional and an empty one both count as missing.
        if(null != configuration.nodeAddress() && null != configuration.primaryNodeAddress()
                && configuration.primaryNodeAddress().isPresent()) {
            LOGGER.info("Configuration ready, node can bootstrap");
            // moveToState runs bootstrap's onEnter synchronously inside this call, and no retry is
            // scheduled on this path.
            manager.moveToState(NodeStates.bootstrap());
        }
        else {
            LOGGER.debug("Node-address and/or primary-node-address are not set, retry later");
            // Retries have no limit; the loop ends only when both addresses are set.
            manager.schedule(() -> tryMoveToBootstrap(manager, context), configuration.iterationStepMs(), TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public void onExit(NodeManager manager, NodeContext context) {

    }

    @Override
    public void handleOpenCluster(NodeManager manager, NodeContext context, String initializationId) {
        LOGGER.info("Unexpected open-cluster message will not be take into account");
    }

    @Override
    public void handleSuspendCluster(NodeManager manager, NodeContext context, String initializationId) {
        LOGGER.info("Unexpected suspend-cluster message will not be take into account");
    }

}
