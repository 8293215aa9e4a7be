/*
 * On entry, starts the node interface's load operation and polls the returned future through
 * NodeStateHelper. The node moves to the ready-to-migrate state when the future completes
 * normally, and to the error state when it fails or when starting it throws
 * NodeInterfaceException. Open-cluster and suspend-cluster messages are only logged, so the node
 * stays here until the load finishes.
 */
package io.lornelix.clustering.impl.node;

import io.lornelix.clustering.api.node.NodeContext;
import io.lornelix.clustering.api.node.NodeInterface;
import io.lornelix.clustering.api.node.NodeInterfaceException;
import io.lornelix.clustering.api.node.NodeManager;
import io.lornelix.clustering.api.node.NodeState;
import io.lornelix.clustering.api.node.NodeStateName;

import java.util.concurrent.Future;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This state is responsible for invoking the load method.
 * If this process completes successfully it will then move to the next
 * state (ready-to-migrate)
 */
class LoadNodeState implements NodeState {

    private static final Logger LOGGER = LogManager.getLogger(LoadNodeState.class);

    @Override
    public NodeStateName nodeState() {
        return NodeStateName.LOAD;
    }

    @Override
    public void onEnter(NodeManager manager, NodeContext context) {
        try {
            NodeInterface nodeInterface = context.nodeInterface();
            Future<?> future = nodeInterface.load();
            // Polling repeats every iterationStepMs until the future is done; there is no upper
            // limit on how long the load may take.
            NodeStateHelper.testMoveToNextState(manager, context, future, NodeStates::readyToMigrate);

        } catch (NodeInterfaceException e) {
            LOGGER.error("Failed to successfully load warehouse", e);
            // The message is stored in the context before the switch, so it is available
            // throughout the error state.
            NodeStateHelper.moveToErrorState(manager, context, "Failed to successfully load warehouse: " + e.getMessage());
        }
    }

    @Override
    public void onExit(NodeManager manager, NodeContext context) {
        // Nothing to do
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
