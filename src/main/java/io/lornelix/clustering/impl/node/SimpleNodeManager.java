/*
 * Drives the node's state machine. It holds the current state, which starts at
 * wait-for-configuration, and forwards each cluster message to that state along with itself and
 * the shared context. States call back into moveToState to change state and into schedule to run
 * delayed checks on the given executor. It also builds status snapshots from the configuration,
 * the node interface, the current state and the Cluster singleton's progress.
 */
package io.lornelix.clustering.impl.node;

import io.lornelix.clustering.api.common.NodeConfiguration;
import io.lornelix.clustering.api.node.NodeContext;
import io.lornelix.clustering.api.node.NodeInterface;
import io.lornelix.clustering.api.node.NodeManager;
import io.lornelix.clustering.api.node.NodeState;
import io.lornelix.clustering.api.node.NodeStatus;
import io.lornelix.conf.ConfWebOptions;
import io.lornelix.server.Cluster;

import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SimpleNodeManager implements NodeManager {

    private static final Logger LOGGER = LogManager.getLogger(SimpleNodeManager.class);
    private final ScheduledExecutorService scheduledExecutorService;
    private final NodeConfiguration nodeConfiguration;
    private final NodeInterface nodeInterface;
    private final NodeContext nodeContext;
    /**
     * Nothing runs until run() calls onEnter on this initial state.
     */
    private NodeState currentState = NodeStates.waitForConfiguration();

    public SimpleNodeManager(ScheduledExecutorService scheduledExecutorService,
            NodeConfiguration nodeConfiguration, NodeInterface nodeInterface, NodeContext nodeContext) {
        this.scheduledExecutorService = scheduledExecutorService;
        this.nodeConfiguration = nodeConfiguration;
        this.nodeInterface = nodeInterface;
        this.nodeContext = nodeContext;
    }

    @Override
    public NodeState currentState() {
        return currentState;
    }

    @Override
    public void run() {
        // This must be called once to start the machine; messages handled before it reach a state
        // whose onEnter has not run.
        currentState.onEnter(this, nodeContext);
    }

    @Override
    public void handleInitNode(
            String initializationId,
            int nodeId,
            List<String> nodeAddresses,
            boolean reloadWarehouse) {
        currentState.handleInitNode(this, nodeContext,  initializationId, nodeId, nodeAddresses, reloadWarehouse);
    }

    @Override
    public void handleOpenCluster(String initializationId) {
        currentState.handleOpenCluster(this, nodeContext, initializationId);
    }

    @Override
    public void handleSuspendCluster(String initializationId) {
        currentState.handleSuspendCluster(this, nodeContext, initializationId);
    }

    @Override
    public void handleMigrateCluster(String initializationId) {
        currentState.handleMigrateCluster(this, nodeContext, initializationId);
    }

    @Override
    public NodeStatus computeNodeStatus() {
        Cluster cluster = Cluster.getInstance();
        // Each call produces a fresh snapshot stamped with the current time in milliseconds, with
        // the monitor port read from the UI port option.
        return new SimpleNodeStatus(System.currentTimeMillis(), nodeConfiguration.nodeAddress(), ConfWebOptions.UI_PORT.getInt(),
                nodeInterface.currentInitializationId(), currentState.nodeState(), nodeInterface.remoteNodesStatus(),
                nodeConfiguration.nodeId(),
                cluster.getStatus().getCurrentProgression(), cluster.getStatus().getTotalProgression(), retrieveErrorMessage());
    }

    private String retrieveErrorMessage() {
        // The context's message takes precedence; otherwise the Cluster critical error is used,
        // and if that is null too, the snapshot's errorMessage is empty.
        return nodeContext.errorMessage().orElseGet(() -> Cluster.getInstance().getStatus().getCriticalError());
    }

    @Override
    public void moveToState(NodeState newState) {
        // The order is old onExit, then the swap, then new onEnter. Because onEnter may itself
        // call moveToState, as wait-for-configuration does, transitions can nest, and the nested
        // onExit runs on the state that was just entered.
        LOGGER.info("Move state {} => {}", currentState.nodeState(), newState.nodeState());
        currentState.onExit(this, nodeContext);
        currentState = newState;
        currentState.onEnter(this, nodeContext);
    }

    @Override
    public void schedule(Runnable command, long delay, TimeUnit unit) {
        // The returned future is discarded, so scheduled checks cannot be cancelled through the
        // manager.
        scheduledExecutorService.schedule(command, delay, unit);
    }
}
