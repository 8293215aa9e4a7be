/*
 * On entry, starts the node interface's connect-to-other-nodes operation and polls its future
 * through NodeStateHelper. The node moves to the load state once the future completes normally,
 * and to the error state if the future fails or the call itself throws NodeInterfaceException.
 * Open-cluster and suspend-cluster messages arriving meanwhile are only logged and do not change
 * state.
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
 * This state is responsible for calling the connectToOtherNodes method.
 * If this process completes successfully is will then move to the next state
 * (load).
 */
class ConnectToNodesNodeState implements NodeState {

    private static final Logger LOGGER = LogManager.getLogger(ConnectToNodesNodeState.class);

    @Override
    public NodeStateName nodeState() {
        return NodeStateName.CONNECT_TO_NODES;
    }

    @Override
    public void onEnter(NodeManager manager, NodeContext context) {
        try {
            NodeInterface nodeInterface = context.nodeInterface();
            Future<?> future = nodeInterface.connectToOtherNodes();
            // NodeStates::load is only invoked once the future has completed without an exception.
            NodeStateHelper.testMoveToNextState(manager, context, future, NodeStates::load);

        } catch (NodeInterfaceException e) {
            LOGGER.error("Failed to successfully connect to other nodes", e);
            // The exception text is appended, so a failure with message "timeout" stores "Failed
            // to successfully connect to other nodes: timeout" in the context.
            NodeStateHelper.moveToErrorState(manager, context, "Failed to successfully connect to other nodes: " + e.getMessage());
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
