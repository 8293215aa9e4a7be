/*
 * Idles after a successful migration until the cluster is opened. An open-cluster message whose
 * initialization id equals the stored one moves the node to the serve state, and a differing id
 * moves it to the error state. A suspend-cluster message also leads to the error state. An
 * init-node message stores the new configuration and restarts from the initialize state.
 */
package io.lornelix.clustering.impl.node;

import io.lornelix.clustering.api.node.NodeContext;
import io.lornelix.clustering.api.node.NodeManager;
import io.lornelix.clustering.api.node.NodeState;
import io.lornelix.clustering.api.node.NodeStateName;

import java.util.List;
import java.util.Objects;

/**
 * This state waits, once the warehouse is migrated, for an open-cluster message.
 * If its initialization-id matches the local one the node moves to the serve state,
 * otherwise it moves to the error state.
 */
class ReadyToServeNodeState implements NodeState {

    @Override
    public NodeStateName nodeState() {
        return NodeStateName.READY_TO_SERVE;
    }

    @Override
    public void onEnter(NodeManager manager, NodeContext context) {
        // Nothing to do
    }

    @Override
    public void onExit(NodeManager manager, NodeContext context) {
        // Nothing to do
    }

    @Override
    public void handleInitNode(NodeManager manager, NodeContext context, String initializationId, int nodeId, List<String> nodeAddresses, boolean reloadWarehouse) {
        // Stored before the move because InitializeNodeState reads the configuration when it is
        // entered.
        context.configuration().setClusterConfiguration(initializationId, nodeId, nodeAddresses, reloadWarehouse);
        manager.moveToState(NodeStates.initialize());
    }

    @Override
    public void handleOpenCluster(NodeManager manager, NodeContext context, String initializationId) {
        String localInitializationId = context.configuration().initializationId();
        // Compares with Objects.equals, so a null id on both sides counts as a match; "init-7"
        // against "init-8" fails and leads to the error state.
        if (Objects.equals(localInitializationId, initializationId)) {
            manager.moveToState(NodeStates.serve());
        } else {
            LOGGER.warn("Cannot open node to serve, initialization-id changed since last initialization (local={}, received={})", localInitializationId, initializationId);
            NodeStateHelper.moveToErrorState(manager, context, "Cannot open node to serve, initialization-id changed since last initialization.");
        }
    }

    @Override
    public void handleSuspendCluster(NodeManager manager, NodeContext context, String initializationId) {
        LOGGER.info("Suspend-cluster requested from cluster-manager");
        // The error state ignores later suspend messages and only leaves on an init-node message.
        NodeStateHelper.moveToErrorState(manager, context, "Suspend-cluster requested from cluster-manager.");
    }
}
