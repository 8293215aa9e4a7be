package io.lornelix.clustering.api.cluster;

import io.lornelix.clustering.api.common.NodeConfiguration;

import java.util.List;

/**
 * Context of the current ClusterManager
 */
public interface ClusterContext {
    /**
     * Get the configuration of the Cluster
     *
     * @return the configuration of the Cluster.
     */
    ClusterConfiguration configuration();

    /**
     * Get the Cluster network interface.
     *
     * @return the Cluster network interface.
     */
    ClusterNetworkInterface networkInterface();

    /**
     * Get the Cluster status port.
     *
     * @return the Cluster status port.
     */
    ServerClusterStatus serverClusterStatus();

    /**
     * Get the configuration of the Node.
     *
     * @return the configuration of the Node.
     */
    NodeConfiguration nodeConfiguration();

    /**
     * Set the current configuration of the Cluster.
     *
     * @param initializationId the current initialization id.
     * @param nodeAddresses    list of node addresses.
     */
    void setCurrentClusterTopology(String initializationId, List<String> nodeAddresses);

    /**
     * Get the current initialization id of the Cluster.
     *
     * @return the current initialization id of the Cluster.
     */
    String currentInitializationId();

    /**
     * Get list of node addresses of the Cluster.
     *
     * @return list of node addresses of the Cluster.
     */
    List<String> currentNodesConfiguration();

    /**
     * Set the start time waiting for nodes attachment
     *
     * @param startTime the time when the manager start waiting for nodes attachment
     */
    void setStartWaitingForNodesTime(long startTime);

    /**
     * Get the start time waiting for nodes attachment
     *
     * @return the time when the manager start waiting for nodes attachment
     */
    long startWaitingForNodesTime();

    /**
     * Set the re-initialize request
     *
     * @param request the re-initialize request
     */
    void setReInitializeRequest(ReInitializeRequest request);

    /**
     * Get the re-initialize request
     *
     * @return the re-initialize request
     */
    ReInitializeRequest reInitializeRequest();
}
