/*
 * Starts the node's life cycle. On entry it starts the node interface's bootstrap operation and
 * hands the returned future to NodeStateHelper, which polls it and moves to the wait-for-init
 * state on success or to the error state on failure. A NodeInterfaceException thrown while
 * bootstrap is being started goes straight to the error state, carrying its message. Open-cluster
 * and suspend-cluster messages are only logged and leave the node in this state.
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
 * This state is the initial state of any node. It is responsible for invoking
 * the bootstrap method.
 * If this process completes successfully it will then move to the next state
 * (waitForInit).
 */
class BootstrapNodeState implements NodeState {

    private static final Logger LOGGER = LogManager.getLogger(BootstrapNodeState.class);

    @Override
    public NodeStateName nodeState() {
        return NodeStateName.BOOTSTRAP;
    }

    @Override
    public void onEnter(NodeManager manager, NodeContext context) {
        try {
            NodeInterface nodeInterface = context.nodeInterface();
            Future<?> future = nodeInterface.bootstrap();
            // If the future is already done, the transition happens before onEnter returns;
            // otherwise the check is rescheduled through the manager.
            NodeStateHelper.testMoveToNextState(manager, context, future, NodeStates::waitForInit);

        } catch (NodeInterfaceException e) {
            LOGGER.error("Failed to successfully bootstrap node", e);
            // Handles failures raised while the operation is being started; failures inside the
            // future reach the error state through NodeStateHelper instead.
            NodeStateHelper.moveToErrorState(manager, context, "Failed to successfully bootstrap node: " + e.getMessage());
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
