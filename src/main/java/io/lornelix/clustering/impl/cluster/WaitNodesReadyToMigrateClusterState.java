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
 * Polls until every node of the current configuration reports READY_TO_MIGRATE for the current
 * initialization id, then migrates. If all of them are in ERROR, it suspends and re-initializes.
 */
public class WaitNodesReadyToMigrateClusterState implements ClusterState {

    private static final Logger LOGGER = LogManager.getLogger(WaitNodesReadyToMigrateClusterState.class);

    @Override
    public ClusterStateName clusterState() {
        return ClusterStateName.WAIT_NODES_READY_TO_MIGRATE;
    }

    @Override
    public void onEnter(final ClusterManager manager, final ClusterContext context) {
        // Test if all nodes are ready to migrate
        testMoveToMigrateCluster(manager, context);
    }

    /**
     * Ready is tested before error. If no status matches the configuration, both checks are true,
     * and the cluster moves to migrate.
     */
    private static void testMoveToMigrateCluster(final ClusterManager manager, final ClusterContext context) {
        // Check that all nodes are in READY_TO_MIGRATE state
        if (areNodesReadyToMigrate(context)) {
            // Cluster is ready to migrate
            LOGGER.info("All nodes are ready to migrate, cluster can start migration");
            // Reached only when no configured node with a status lags behind or uses a stale
            // initialization id.
            manager.moveToState(ClusterStates.migrate());
        } else if (areAllNodesInError(context)) {
            // Initialization in error, re-init
            LOGGER.info("All nodes are in error, re-init cluster");
            // Only a cluster where every node fails re-initializes. A mix of ERROR and other
            // states keeps polling.
            manager.moveToState(ClusterStates.suspendAndWaitInit());
        } else {
            // Not ready, retry later
            LOGGER.debug("Some nodes are not ready to migrate yet, retry later");
            manager.schedule(() -> testMoveToMigrateCluster(manager, context),
                    context.configuration().iterationStepMs(),
                    TimeUnit.MILLISECONDS);
        }
    }

    private static boolean areNodesReadyToMigrate(final ClusterContext context) {
        final String currentInitializationId = context.currentInitializationId();
        final List<String> lastNodesConfiguration = context.currentNodesConfiguration();
        // Nodes outside the configuration are ignored. A node still reporting an older
        // initialization id counts as not ready even if its state matches. Configured nodes with
        // no status entry are never checked.
        return context.serverClusterStatus().allNodeStatus().stream()
                // Filter nodes that involve into last initialization
                .filter(nodeStatus -> lastNodesConfiguration.contains(nodeStatus.nodeAddress()))
                // Check if the node is in READY_TO_MIGRATE state and its initialization id is the last
                .allMatch(nodeStatus -> NodeStateName.READY_TO_MIGRATE == nodeStatus.nodeState()
                        && Objects.equals(currentInitializationId, nodeStatus.initializationId()));
    }

    private static boolean areAllNodesInError(final ClusterContext context) {
        final String currentInitializationId = context.currentInitializationId();
        final List<String> lastNodesConfiguration = context.currentNodesConfiguration();
        // Same filter as the ready check, so a stale initialization id also keeps a node from
        // counting as failed.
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
     * Requests are dropped, not deferred, while nodes prepare to migrate.
     */
    @Override
    public void handleReInitCluster(final ClusterManager manager, final ClusterContext context,
            final boolean reloadWarehouse) {
        // Ignore if called, the cluster is waiting for nodes to be ready to migrate
        LOGGER.info("Re-init requested but the cluster is waiting for nodes to be ready to migrate, ignore request");
    }
}
