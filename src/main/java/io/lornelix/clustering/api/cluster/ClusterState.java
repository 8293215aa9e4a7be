package io.lornelix.clustering.api.cluster;

/**
 * Represent the state of the {@link io.lornelix.clustering.api.cluster.ClusterManager}.
 */
public interface ClusterState {
    /**
     * The cluster state name.
     *
     * @return the cluster state name.
     */
    ClusterStateName clusterState();

    /**
     * Called when entering this state.
     *
     * @param manager the {@link ClusterManager} to control starting the next state.
     * @param context the current context.
     */
    void onEnter(ClusterManager manager, ClusterContext context);

    /**
     * Called when leaving this state.
     *
     * @param manager the {@link ClusterManager} to control starting the next state.
     * @param context the current context.
     */
    void onExit(ClusterManager manager, ClusterContext context);

    /**
     * Handle a request from the Node listener to the Cluster for Re-initializing.
     *
     * @param manager         the {@link ClusterManager} to control starting the next state.
     * @param context         the current context.
     * @param reloadWarehouse indicate if the Warehouse should be reloaded
     */
    void handleReInitCluster(ClusterManager manager, ClusterContext context, boolean reloadWarehouse);

    /**
     * Handle a request from the Node listener to the Cluster with the address of the node asking for 'arbiter-alive'.
     *
     * @param manager     the {@link ClusterManager} to control starting the next state.
     * @param context     the current context.
     * @param nodeAddress the address of the requesting node.
     * @param payload     the message to send consisting of a list of address separated by ', '.
     */
    default void handleArbiterAliveRequest(ClusterManager manager, ClusterContext context, String nodeAddress, String payload) {
        // Default reply: the payload goes back to the requesting node unchanged, and this node's
        // own configured address is given as sender. Only the local address is added; nothing in
        // the payload is checked or filtered here. A state that must answer differently, or stay
        // silent, overrides this method.
        context.networkInterface().sendArbiterAliveResponse(nodeAddress, context.nodeConfiguration().nodeAddress(), payload);
    }
}
