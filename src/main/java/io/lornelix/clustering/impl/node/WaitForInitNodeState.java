/*
 * Waits, without polling, for an init-node message. Entry and exit do nothing, so the node leaves
 * only in response to a message. An init message stores the cluster configuration and moves
 * straight to initialize. A suspend moves to error through NodeStateHelper with a fixed message,
 * and open-cluster messages are only logged.
 */
package io.lornelix.clustering.impl.node;

import io.lornelix.clustering.api.node.NodeContext;
import io.lornelix.clustering.api.node.NodeManager;
import io.lornelix.clustering.api.node.NodeState;
import io.lornelix.clustering.api.node.NodeStateName;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class WaitForInitNodeState implements NodeState {

    private static final Logger LOGGER = LogManager.getLogger(WaitForInitNodeState.class);

    @Override
    public NodeStateName nodeState() {
        return NodeStateName.WAIT_FOR_INIT;
    }

    @Override
    public void onEnter(NodeManager manager, NodeContext context) {

    }

    @Override
    public void onExit(NodeManager manager, NodeContext context) {

    }

    @Override
    public void handleInitNode(NodeManager manager, NodeContext context,  String initializationId, int nodeId, List<String> nodeAddresses,
            boolean reloadWarehouse) {
        // The configuration is stored before the transition so that initialize's onEnter, which
        // runs inside moveToState, already sees it.
        context.configuration().setClusterConfiguration(initializationId, nodeId, nodeAddresses, reloadWarehouse);
        manager.moveToState(NodeStates.initialize());

    }

    @Override
    public void handleOpenCluster(NodeManager manager, NodeContext context, String initializationId) {
        LOGGER.info("Unexpected open-cluster message will not be take into account");
    }

    @Override
    public void handleSuspendCluster(NodeManager manager, NodeContext context, String initializationId) {
        LOGGER.info("Suspend-cluster requested from cluster-manager");
        // Unlike the serve state, which only sets flags for its next check, this state has no
        // check loop, so the move to error happens immediately.
        NodeStateHelper.moveToErrorState(manager, context, "Suspend-cluster requested from cluster-manager.");
    }
}
