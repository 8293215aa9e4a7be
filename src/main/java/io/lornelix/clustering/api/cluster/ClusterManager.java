package io.lornelix.clustering.api.cluster;

import java.util.concurrent.TimeUnit;

/**
 * Represents the Cluster manager.
 */
public interface ClusterManager {
    /**
     * Start the Cluster
     */
    void run();

    /**
     * Handle a request from the Node listener to the Cluster with the address of the node asking for 'arbiter-alive'
     *
     * @param nodeAddress the address of the node to ask.
     * @param payload     the message to send consisting of a list of address separated by ', '
     */
    void handleArbiterAliveRequest(String nodeAddress, String payload);

    /**
     * Handle a request from Node for re-Initializing the Cluster
     *
     * @param reloadWarehouse indicate if the Warehouse should be reloaded
     */
    void handleReInitCluster(boolean reloadWarehouse);

    /**
     * Move the cluster to a new state.
     *
     * @param state the target state.
     */
    void moveToState(ClusterState state);

    /**
     * Schedule a task.
     *
     * @param task          the task to schedule.
     * @param delay         the delay value.
     * @param unitTimeDelay the delay unit time.
     */
    void schedule(Runnable task, long delay, TimeUnit unitTimeDelay);
}
