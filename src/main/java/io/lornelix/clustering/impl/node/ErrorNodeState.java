package io.lornelix.clustering.impl.node;

import io.lornelix.clustering.api.node.NodeContext;
import io.lornelix.clustering.api.node.NodeManager;
import io.lornelix.clustering.api.node.NodeState;
import io.lornelix.clustering.api.node.NodeStateName;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This state is entered if an error occurs during any of the other states.
 * It waits for an init-node message, which stores the new cluster configuration
 * and moves back to the initialize state. The error message is reset on exit.
 */
class ErrorNodeState implements NodeState {

    private static final Logger LOGGER = LogManager.getLogger(ErrorNodeState.class);

    @Override
    public NodeStateName nodeState() {
        return NodeStateName.ERROR;
    }

    @Override
    public void onEnter(NodeManager manager, NodeContext context) {
        // Nothing to do
    }

    @Override
    public void onExit(NodeManager manager, NodeContext context) {
        // Cleared on exit so the error text does not carry over; in the code here, an init-node
        // message is the only way out.
        context.resetErrorMessage();
    }

    @Override
    public void handleInitNode(NodeManager manager, NodeContext context, String initializationId, int nodeId, List<String> nodeAddresses, boolean reloadWarehouse) {
        // The new configuration is stored before the move, because InitializeNodeState.onEnter
        // reads it from the configuration.
        context.configuration().setClusterConfiguration(initializationId, nodeId, nodeAddresses, reloadWarehouse);
        manager.moveToState(NodeStates.initialize());
    }

    @Override
    public void handleOpenCluster(NodeManager manager, NodeContext context, String initializationId) {
        LOGGER.info("Unexpected open-cluster message will not be take into account");
    }

    /**
     * Suspend is silently ignored here, since the node is already suspended in effect.
     */
    @Override
    public void handleSuspendCluster(NodeManager manager, NodeContext context, String initializationId) {
        // Already in error, do nothing
    }
}
