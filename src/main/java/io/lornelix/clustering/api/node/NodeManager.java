package io.lornelix.clustering.api.node;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Represents the Node manager.
 */
public interface NodeManager {
    /**
     * Get the current state of the Node.
     *
     * @return the current state of the Node.
     */
    NodeState currentState();

    /**
     * Start the Node.
     */
    void run();

    /**
     * Handle a request from the Cluster to initialize the Node.
     *
     * @param initializationId      the current initialization id of the cluster.
     * @param nodeId            the id of the node.
     * @param nodeAddresses    list of node addresses.
     * @param reloadWarehouse   re-load the warehouse
     */
    void handleInitNode(String initializationId, int nodeId, List<String> nodeAddresses, boolean reloadWarehouse);

    /**
     * Handle a request from the Cluster to open the Node.
     *
     * @param initializationId the current initialization id of the cluster.
     */
    void handleOpenCluster(String initializationId);

    /**
     * Handle a request from the Cluster to suspend the Node.
     *
     * @param initializationId the current initialization id of the cluster.
     */
    void handleSuspendCluster(String initializationId);

    /**
     * Handle a request from the Cluster to migrate data to the Node.
     *
     * @param initializationId the current initialization id of the cluster.
     */
    void handleMigrateCluster(String initializationId);

    /**
     * Get the node status.
     *
     * @return the node status.
     */
    NodeStatus computeNodeStatus();

    /**
     * Move the Node to a new state.
     *
     * @param state the target state.
     */
    void moveToState(NodeState state);

    /**
     * Schedule a task.
     *
     * @param task          the task to execute.
     * @param delay         the delay value.
     * @param unitTimeDelay the delay unit time.
     */
    void schedule(Runnable task, long delay, TimeUnit unitTimeDelay);
}
