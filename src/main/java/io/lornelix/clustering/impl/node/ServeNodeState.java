/*
 * Runs the node's serving phase as a polling loop. On entry it clears the init and error flags in
 * the shared context, opens the node interface, and then checks status on a timer. Each check
 * moves to initialize if an init-node message set the flag, or to error if a suspend message set
 * the error flag. Otherwise it requires every remote node to report CONNECTED before scheduling
 * the next check. The message handlers never change state themselves; they only set context flags
 * that the next check acts on.
 */
package io.lornelix.clustering.impl.node;

import io.lornelix.clustering.api.common.RemoteNodeStatus;
import io.lornelix.clustering.api.node.NodeContext;
import io.lornelix.clustering.api.node.NodeInterface;
import io.lornelix.clustering.api.node.NodeInterfaceException;
import io.lornelix.clustering.api.node.NodeManager;
import io.lornelix.clustering.api.node.NodeState;
import io.lornelix.clustering.api.node.NodeStateName;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class ServeNodeState implements NodeState {

    private static final Logger LOGGER = LogManager.getLogger(ServeNodeState.class);

    @Override
    public NodeStateName nodeState() {
        return NodeStateName.SERVE;
    }

    @Override
    public void onEnter(NodeManager manager, NodeContext context) {
        try {
            // The flags are cleared before the first check because values left over from earlier
            // would otherwise make that check leave this state straight away.
            context.resetNeedToInitialize();
            context.resetIsInError();
            NodeInterface nodeInterface = context.nodeInterface();
            nodeInterface.open();
            checkStatus(manager, context);
        }
        catch (NodeInterfaceException e) {
            NodeStateHelper.moveToErrorState(manager, context, "Failed to successfully open the node for serving: "+e.getMessage());
        }
    }

    private static void checkStatus(NodeManager manager, NodeContext context) {
        // Initialize is tested first, so if an init message and a suspend both arrived between two
        // checks, the node goes to initialize.
        if(context.needToInitialize()) {
            manager.moveToState(NodeStates.initialize());
        }
        else if (context.isInError()) {
            // This goes to NodeStates.error() directly, keeping whatever error message
            // handleSuspendCluster already stored.
            manager.moveToState(NodeStates.error());
        }
        else {
            checkRemoteNodesHealth(manager, context);
        }
    }

    private static void checkRemoteNodesHealth(NodeManager manager, NodeContext context) {
        // The first remote entry whose status is not CONNECTED is picked. An empty map finds
        // nothing and counts as healthy; for example, a map with a CONNECTED and b anything else
        // logs b and moves to error.
        Optional<Map.Entry<String, RemoteNodeStatus>> disconnectedNode = context.nodeInterface().remoteNodesStatus().entrySet().stream()
                .filter(entry -> RemoteNodeStatus.CONNECTED != entry.getValue()).findFirst();
        if(disconnectedNode.isPresent()) {
            LOGGER.info("Local node is not properly connected to remote node: '{}', moving to error state", disconnectedNode.get().getKey());
            NodeStateHelper.moveToErrorState(manager, context, "At least one node is disconnected");
        }
        else {
            // A new check is scheduled only here, so the loop stops as soon as any transition is
            // taken.
            manager.schedule(() -> checkStatus(manager, context), context.configuration().iterationStepMs(), TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public void onExit(NodeManager manager, NodeContext context) {
    }

    @Override
    public void handleInitNode(NodeManager manager, NodeContext context, String initializationId, int nodeId, List<String> nodeAddresses,
            boolean reloadWarehouse) {
        // The configuration is stored now, but the move to initialize waits for the next check, up
        // to one iteration step later.
        context.configuration().setClusterConfiguration(initializationId, nodeId, nodeAddresses, reloadWarehouse);
        context.setNeedToInitialize();
    }

    @Override
    public void handleOpenCluster(NodeManager manager, NodeContext context, String initializationId) {
        LOGGER.info("Unexpected open-cluster message will not be take into account");
    }

    @Override
    public void handleSuspendCluster(NodeManager manager, NodeContext context, String initializationId) {
        LOGGER.info("Suspend-cluster requested from cluster-manager");
        // The next scheduled check sees this flag and moves to error.
        context.setIsInError();
        context.setErrorMessage("Suspend-cluster requested from cluster-manager.");
    }

}
