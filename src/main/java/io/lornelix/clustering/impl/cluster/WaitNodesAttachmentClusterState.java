package io.lornelix.clustering.impl.cluster;

import io.lornelix.clustering.api.cluster.ClusterContext;
import io.lornelix.clustering.api.cluster.ClusterManager;
import io.lornelix.clustering.api.cluster.ClusterState;
import io.lornelix.clustering.api.cluster.ClusterStateName;
import io.lornelix.clustering.api.node.NodeStateName;

import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Primary-node state that polls node statuses until enough nodes report WAIT_FOR_INIT, then moves
 * to cluster initialization.
 */
public class WaitNodesAttachmentClusterState implements ClusterState {

    private static final Logger LOGGER = LogManager.getLogger(WaitNodesAttachmentClusterState.class);

    @Override
    public ClusterStateName clusterState() {
        return ClusterStateName.WAIT_NODES_ATTACHMENT;
    }

    /**
     * The clock starts before the first test, so the min-node timeout counts from entering this
     * state. Re-entering restarts it.
     */
    @Override
    public void onEnter(final ClusterManager manager, final ClusterContext context) {
        // Save the start of the wait for nodes time
        context.setStartWaitingForNodesTime(System.nanoTime());

        // Try to initialize the cluster
        testInitializeCluster(manager, context);
    }

    private static void testInitializeCluster(final ClusterManager manager, final ClusterContext context) {
        // Get nodes number
        final int nodeRequestedCount = context.configuration().nodeRequestedCount();
        final int minNodeRequestedCount = context.configuration().minNodeRequestedCount();
        // Counts every known node in WAIT_FOR_INIT, not only nodes from an earlier configuration.
        final long nodeWaitingForInitCount = context.serverClusterStatus().allNodeStatus().stream()
                .filter(nodeStatus -> NodeStateName.WAIT_FOR_INIT == nodeStatus.nodeState())
                .count();

        // The full requested count starts at once, without the timeout. Example: requested 5,
        // minimum 3. With 5 waiting it starts immediately; with 3 it starts only after the
        // timeout.
        if (nodeRequestedCount <= nodeWaitingForInitCount) {
            // Required nodes are available
            LOGGER.info("Enough nodes are available ({}), start cluster initialization", nodeWaitingForInitCount);
            // Initialize cluster
            manager.moveToState(ClusterStates.initializeCluster());
        } else if (canStartWithMinNodes(context, minNodeRequestedCount, nodeWaitingForInitCount)) {
            // Min required nodes are available and wait time has elapsed
            LOGGER.info("Min required nodes are available ({}) and timeout reached, start cluster initialization",
                    nodeWaitingForInitCount);
            // Initialize cluster
            manager.moveToState(ClusterStates.initializeCluster());
        } else {
            // Not enough nodes, remain in this state and retry later
            LOGGER.debug("Not enough nodes are available to start ({} < {}), retry later",
                    nodeWaitingForInitCount, nodeRequestedCount);
            // Each retry recounts the nodes and re-measures the elapsed time, so a node that
            // attaches later can still lift the count.
            manager.schedule(() -> testInitializeCluster(manager, context),
                    context.configuration().iterationStepMs(),
                    TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Both conditions are needed: at least the minimum number of nodes, and the timeout reached
     * since entering the state.
     */
    private static boolean canStartWithMinNodes(final ClusterContext context, final long minNodeRequestedCount,
            final long nodeWaitingForInitCount) {
        // If the min required node is not reached, cluster cannot start
        if (minNodeRequestedCount > nodeWaitingForInitCount) {
            // Below the minimum, the timeout never allows a start, however long the wait.
            return false;
        }
        // Compute the elapsed time waiting
        final long elapsedTime = TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - context.startWaitingForNodesTime());
        // If min node is reach and the elapsed time is greater than the timeout configuration -> the cluster can start
        return context.configuration().waitNodesAttachmentTimeoutSec() <= elapsedTime;
    }

    /**
     * Nothing to undo: the retry scheduled in testInitializeCluster is not cancelled on exit.
     */
    @Override
    public void onExit(final ClusterManager manager, final ClusterContext context) {
        // Nothing to do
    }

    @Override
    public void handleReInitCluster(final ClusterManager manager, final ClusterContext context,
            final boolean reloadWarehouse) {
        // Ignore if called, the cluster is waiting for nodes to attach
        LOGGER.info("Re-init requested but the cluster is waiting for nodes to attach, ignore request");
    }
}
