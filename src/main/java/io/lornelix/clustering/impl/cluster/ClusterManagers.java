/*
 * Builds a ready-to-run cluster manager by putting the configuration, network interface, shared
 * node-status view and local node configuration into one context, then handing that context and
 * the scheduler to the manager.
 */
package io.lornelix.clustering.impl.cluster;

import io.lornelix.clustering.api.cluster.ClusterConfiguration;
import io.lornelix.clustering.api.cluster.ClusterContext;
import io.lornelix.clustering.api.cluster.ClusterManager;
import io.lornelix.clustering.api.cluster.ClusterNetworkInterface;
import io.lornelix.clustering.api.cluster.ServerClusterStatus;
import io.lornelix.clustering.api.common.NodeConfiguration;

import java.util.concurrent.ScheduledExecutorService;

public class ClusterManagers {
    public static ClusterManager createClusterManager(ScheduledExecutorService scheduledExecutorService,
                                                      ClusterConfiguration clusterConfiguration,
                                                      ClusterNetworkInterface networkInterface,
                                                      ServerClusterStatus serverClusterStatus,
                                                      NodeConfiguration nodeConfiguration) {
        // The context is created once here and shared by every state the manager passes through,
        // so the topology and re-init flag that one state stores are what the next state reads.
        ClusterContext clusterContext = new SimpleClusterContext(clusterConfiguration, networkInterface,
                serverClusterStatus, nodeConfiguration);
        return new SimpleClusterManager(scheduledExecutorService, clusterContext);
    }
}
