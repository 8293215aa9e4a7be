package io.lornelix.clustering.api.cluster;

/**
 * Configuration for the Cluster.
 */
public interface ClusterConfiguration {
    /**
     * Get the number of nodes requested to start the Cluster.
     *
     * @return the number of nodes requested to start the Cluster.
     */
    int nodeRequestedCount();

    /**
     * Get the mininum number of nodes to start the Cluster.
     * The minimum number of nodes should always be lesser or equals to the {@link #nodeRequestedCount()}.
     * Server will still wait for the requested number of nodes but if after the time out the node number is in between
     * {@link #minNodeRequestedCount()} and {@link #nodeRequestedCount()} Server will continue the start-up process.
     *
     * @return the mininum number of nodes to start the Cluster.
     */
    int minNodeRequestedCount();

    /**
     * Get the step value for the iterations loop in order to put some delay between iterations.
     *
     * @return the time to wait between two iterations.
     */
    long iterationStepMs();

    /**
     * Get the time out value in second allowed for waiting all the requested nodes to attach the Cluster.
     *
     * @return the time in sec allowed for waiting all the requested nodes to attach the Cluster.
     */
    long waitNodesAttachmentTimeoutSec();

    /**
     * The duration to wait before re-initializing the Cluster after unmatched election results
     *
     * @return the duration to wait before re-initializing the Cluster after unmatched election results in sec
     */
    long reInitializeDelaySec();
}
