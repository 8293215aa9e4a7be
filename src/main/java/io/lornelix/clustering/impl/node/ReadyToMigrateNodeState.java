/*
 * Idles after a successful load until a cluster message arrives. A migrate-cluster message whose
 * initialization id equals the stored one moves the node to the migrate state; a different id, any
 * open-cluster message or a suspend-cluster message moves it to the error state. An init-node
 * message stores the new cluster configuration and restarts from the initialize state, whatever id
 * it carries.
 */
package io.lornelix.clustering.impl.node;

import io.lornelix.clustering.api.node.NodeContext;
import io.lornelix.clustering.api.node.NodeManager;
import io.lornelix.clustering.api.node.NodeState;
import io.lornelix.clustering.api.node.NodeStateName;

import java.util.List;
import java.util.Objects;

/**
 * This state waits, once the warehouse is loaded, for a migrate-cluster message.
 * If its initialization-id matches the local one the node moves to the migrate state,
 * otherwise it moves to the error state.
 */
class ReadyToMigrateNodeState implements NodeState {

    @Override
    public NodeStateName nodeState() {
        return NodeStateName.READY_TO_MIGRATE;
    }

    @Override
    public void onEnter(NodeManager manager, NodeContext context) {
        // Nothing to do
    }

    @Override
    public void onExit(NodeManager manager, NodeContext context) {
        // Nothing to do
    }

    /**
     * Accepts a new configuration here without checking the initialization id, because
     * initialization starts over with the stored values.
     */
    @Override
    public void handleInitNode(NodeManager manager, NodeContext context, String initializationId, int nodeId, List<String> nodeAddresses, boolean reloadWarehouse) {
        // The configuration must be stored before the move, since InitializeNodeState reads it in
        // onEnter.
        context.configuration().setClusterConfiguration(initializationId, nodeId, nodeAddresses, reloadWarehouse);
        manager.moveToState(NodeStates.initialize());
    }

    @Override
    public void handleOpenCluster(NodeManager manager, NodeContext context, String initializationId) {
        LOGGER.warn("Unexpected open-cluster message while waiting to start migration");
        NodeStateHelper.moveToErrorState(manager, context, "Unexpected open-cluster message while waiting to start migration.");
    }

    @Override
    public void handleSuspendCluster(NodeManager manager, NodeContext context, String initializationId) {
        LOGGER.info("Suspend-cluster requested from cluster-manager");
        // Suspension is treated as an error, so resuming requires a new init-node message handled
        // by the error state.
        NodeStateHelper.moveToErrorState(manager, context, "Suspend-cluster requested from cluster-manager.");
    }

    @Override
    public void handleMigrateCluster(NodeManager manager, NodeContext context, String initializationId) {
        String localInitializationId = context.configuration().initializationId();
        // Objects.equals also treats two nulls as equal. Local "init-7" against received "init-7"
        // goes to migrate, while "init-7" against "init-8" goes to error.
        if (Objects.equals(localInitializationId, initializationId)) {
            manager.moveToState(NodeStates.migrate());
        } else {
            LOGGER.warn("Cannot start warehouse migration, initialization-id changed since last initialization (local={}, received={})", localInitializationId, initializationId);
            NodeStateHelper.moveToErrorState(manager, context, "Cannot start warehouse migration, initialization-id changed since last initialization.");
        }
    }
}
