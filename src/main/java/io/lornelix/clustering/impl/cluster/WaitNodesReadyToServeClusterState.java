package io.lornelix.clustering.impl.cluster;

import io.lornelix.clustering.api.cluster.ClusterContext;
import io.lornelix.clustering.api.cluster.ClusterManager;
import io.lornelix.clustering.api.cluster.ClusterState;
import io.lornelix.clustering.api.cluster.ClusterStateName;
import io.lornelix.clustering.api.node.NodeStateName;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Polls until every node of the current configuration reports READY_TO_SERVE for the current
 * initialization id, then opens the cluster. If all of them are in ERROR, it suspends and
 * re-initializes.
 */
public class WaitNodesReadyToServeClusterState implements ClusterState {

    private static final Logger LOGGER = LogManager.getLogger(WaitNodesReadyToServeClusterState.class);

    @Override
    public ClusterStateName clusterState() {
        return ClusterStateName.WAIT_NODES_READY_TO_SERVE;
    }

    @Override
    public void onEnter(final ClusterManager manager, final ClusterContext context) {
        // Test if all nodes are ready
        testMoveToRunningCluster(manager, context);
    }

    /**
     * Ready is tested before error. If no status matches the configuration, both checks are true,
     * and the cluster moves to running.
     */
    private static void testMoveToRunningCluster(final ClusterManager manager, final ClusterContext context) {
        // Check that all nodes are in READY_TO_SERVE state
        if (areNodesReady(context)) {
            // All nodes ready -> move to running state
            LOGGER.info("All nodes are ready to serve, cluster can open");
            // Reached only when every configured node with a status is ready for the current
            // initialization id.
            manager.moveToState(ClusterStates.running());
        } else if (areAllNodesInError(context)) {
            // Initialization in error, re-init
            LOGGER.info("All nodes are in error, re-init cluster");
            // A partial failure does not trigger re-init. Polling continues until all nodes are
            // ready or all have failed.
            manager.moveToState(ClusterStates.suspendAndWaitInit());
        } else {
            // Not ready, retry later
            LOGGER.debug("Some nodes are not ready yet to serve, retry later");
            // The status is read again on each retry, so the result reflects the latest node
            // reports.
            manager.schedule(() -> testMoveToRunningCluster(manager, context),
                    context.configuration().iterationStepMs(), TimeUnit.MILLISECONDS);
        }
    }

    private static boolean areNodesReady(final ClusterContext context) {
        final String currentInitializationId = context.currentInitializationId();
        final List<String> lastNodesConfiguration = context.currentNodesConfiguration();
        // Nodes outside the configuration are ignored. A matching state with an older
        // initialization id counts as not ready. Configured nodes without a status entry are not
        // checked.
        return context.serverClusterStatus().allNodeStatus().stream()
                // Filter nodes that involve into last initialization
                .filter(nodeStatus -> lastNodesConfiguration.contains(nodeStatus.nodeAddress()))
                // Check if the node is in READY_TO_SERVE state and its initialization id is the last
                .allMatch(nodeStatus -> NodeStateName.READY_TO_SERVE == nodeStatus.nodeState()
                        && Objects.equals(currentInitializationId, nodeStatus.initializationId()));
    }

    private static boolean areAllNodesInError(final ClusterContext context) {
        final String currentInitializationId = context.currentInitializationId();
        final List<String> lastNodesConfiguration = context.currentNodesConfiguration();
        // The initialization id must also match, so failures left over from an earlier
        // initialization do not trigger a re-init.
        return context.serverClusterStatus().allNodeStatus().stream()
                // Filter nodes that involve into last initialization
                .filter(nodeStatus -> lastNodesConfiguration.contains(nodeStatus.nodeAddress()))
                // Check if the node is in ERROR state and its initialization id is the last
                .allMatch(nodeStatus -> NodeStateName.ERROR == nodeStatus.nodeState()
                        && Objects.equals(currentInitializationId, nodeStatus.initializationId()));
    }

    @Override
    public void onExit(final ClusterManager manager, final ClusterContext context) {
        // Nothing to do
    }

    /**
     * Requests are dropped, not deferred, while nodes prepare to serve.
     */
    @Override
    public void handleReInitCluster(final ClusterManager manager, final ClusterContext context,
            final boolean reloadWarehouse) {
        // Ignore if called, the cluster is waiting for nodes to be ready
        LOGGER.info("Re-init requested but the cluster is waiting for nodes to be ready, ignore request");
    }
}
