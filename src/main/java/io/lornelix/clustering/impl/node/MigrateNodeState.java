/*
 * On entry, starts the node interface's migrate operation and polls the returned future through
 * NodeStateHelper. The node moves to the ready-to-serve state when the future completes normally,
 * and to the error state when it fails or when starting it throws NodeInterfaceException.
 * Open-cluster and suspend-cluster messages are only logged while the migration runs.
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
 * This state is responsible for invoking the migrate method.
 * If this process completes successfully then it will move to the next state
 * (readyToServe)
 */
class MigrateNodeState implements NodeState {

    private static final Logger LOGGER = LogManager.getLogger(MigrateNodeState.class);

    @Override
    public NodeStateName nodeState() {
        return NodeStateName.MIGRATE;
    }

    @Override
    public void onEnter(NodeManager manager, NodeContext context) {
        try {
            NodeInterface nodeInterface = context.nodeInterface();
            Future<?> future = nodeInterface.migrate();
            // The node is reachable here only from the ready-to-migrate state after a
            // migrate-cluster message whose initialization id matched.
            NodeStateHelper.testMoveToNextState(manager, context, future, NodeStates::readyToServe);

        } catch (NodeInterfaceException e) {
            LOGGER.error("Failed to successfully migrate warehouse", e);
            // Covers synchronous start failures only; an exception inside the future surfaces as
            // an ExecutionException in NodeStateHelper.
            NodeStateHelper.moveToErrorState(manager, context, "Failed to successfully migrate warehouse: " + e.getMessage());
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
