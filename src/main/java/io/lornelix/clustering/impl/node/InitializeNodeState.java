/*
 * On entry, reads the stored cluster configuration (initialization id, node id, address list and
 * reload flag) and passes it to the node interface's initialize operation. The returned future is
 * polled by NodeStateHelper, which moves the node to the connect-to-nodes state on success and to
 * the error state on failure. The error and ready states enter this state after their init-node
 * handlers store the new configuration, so the values read here are the ones just received.
 * Open-cluster and suspend-cluster messages are only logged.
 */
package io.lornelix.clustering.impl.node;

import io.lornelix.clustering.api.common.NodeConfiguration;
import io.lornelix.clustering.api.node.NodeContext;
import io.lornelix.clustering.api.node.NodeInterface;
import io.lornelix.clustering.api.node.NodeInterfaceException;
import io.lornelix.clustering.api.node.NodeManager;
import io.lornelix.clustering.api.node.NodeState;
import io.lornelix.clustering.api.node.NodeStateName;

import java.util.List;
import java.util.concurrent.Future;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This state is responsible for invoking the initialize method.
 * When this process completes successfully it will move to the next state
 * (connectToNodes)
 */
class InitializeNodeState implements NodeState {

    private static final Logger LOGGER = LogManager.getLogger(InitializeNodeState.class);

    @Override
    public NodeStateName nodeState() {
        return NodeStateName.INITIALIZE;
    }

    @Override
    public void onEnter(NodeManager manager, NodeContext context) {
        try {
            NodeConfiguration nodeConfiguration = context.configuration();
            NodeInterface nodeInterface = context.nodeInterface();

            // Values are read at entry time, so the configuration must be stored before the
            // manager moves to this state.
            String initializationId = nodeConfiguration.initializationId();
            int nodeId = nodeConfiguration.nodeId();
            List<String> nodeAddresses = nodeConfiguration.nodeAddresses();
            boolean reloadWarehouse = nodeConfiguration.reloadWarehouse();
            // A NodeInterfaceException thrown by this call skips polling and goes to the catch
            // block below.
            Future<?> future = nodeInterface.initialize(initializationId, nodeId, nodeAddresses, reloadWarehouse);
            NodeStateHelper.testMoveToNextState(manager, context, future, NodeStates::connectToNodes);

        } catch (NodeInterfaceException e) {
            LOGGER.error("Failed to successfully initialize node", e);
            // The error message keeps the cause's text for whoever reads it from the context while
            // the node is in the error state.
            NodeStateHelper.moveToErrorState(manager, context, "Failed to successfully initialize node: " + e.getMessage());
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
