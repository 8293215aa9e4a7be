/*
 * Supplies the cluster manager's node counts and timings by reading the base and network
 * configuration options on each call, keeping no state of its own.
 */
package io.lornelix.server.clustering.cluster;

import io.lornelix.clustering.api.cluster.ClusterConfiguration;
import io.lornelix.conf.ConfBaseOptions;
import io.lornelix.conf.ConfNetworkOptions;

public class DefaultClusterConfiguration implements ClusterConfiguration {

    @Override
    public int nodeRequestedCount() {
        return ConfBaseOptions.NODES_REQUESTED.getInt();
    }

    @Override
    public int minNodeRequestedCount() {
        // The minimum count has its own connect-min-nodes option, separate from the requested
        // count.
        return ConfBaseOptions.NODES_CONNECT_MIN_NODES.getInt();
    }

    @Override
    public long iterationStepMs() {
        return ConfNetworkOptions.CLUSTERING_CLUSTER_ITERATION_STEP_MS.getLong();
    }

    @Override
    public long waitNodesAttachmentTimeoutSec() {
        // The wait for nodes to attach reuses the node connect timeout option, in seconds.
        return ConfBaseOptions.NODES_CONNECT_TIMEOUT.getLong();
    }

    @Override
    public long reInitializeDelaySec() {
        return ConfNetworkOptions.CLUSTERING_CLUSTER_RE_INITIALIZE_DELAY_SEC.getLong();
    }
}
