/*
 * Start state of the cluster state machine: on entry it checks that both the node address and the
 * primary node address are configured. If either is missing, it reschedules the same check through
 * the manager every iterationStepMs milliseconds, and no transition happens. Once both are set, it
 * compares them. A match moves this node to waiting for other nodes to attach; any other result
 * moves it to idle. Re-init requests are logged and ignored while in this state.
 */
package io.lornelix.clustering.impl.cluster;

import io.lornelix.clustering.api.cluster.ClusterContext;
import io.lornelix.clustering.api.cluster.ClusterManager;
import io.lornelix.clustering.api.cluster.ClusterState;
import io.lornelix.clustering.api.cluster.ClusterStateName;
import io.lornelix.clustering.api.common.NodeConfiguration;
import io.lornelix.clustering.api.common.PrimaryNodeAddress;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StartClusterState implements ClusterState {

    private static final Logger LOGGER = LogManager.getLogger(StartClusterState.class);

    @Override
    public ClusterStateName clusterState() {
        return ClusterStateName.START;
    }

    @Override
    public void onEnter(final ClusterManager manager, final ClusterContext context) {
        // Try to start cluster
        tryStart(manager, context);
    }

    private static void tryStart(final ClusterManager manager, final ClusterContext context) {
        // Check node configuration
        final NodeConfiguration nodeConfiguration = context.nodeConfiguration();
        // Both values are required: the node address must be non-null and the primary node address
        // must be present, since it is an Optional.
        if (null != nodeConfiguration.nodeAddress() && nodeConfiguration.primaryNodeAddress().isPresent()) {
            // Configuration set, start
            moveToNextStep(manager, context);
        } else {
            // Configuration not set, schedule to retry later
            LOGGER.debug("Node-address and/or primary-node-address are not set, retry later");
            // Each retry calls tryStart again, which re-reads the node configuration from the
            // context, so addresses set after entry are picked up on a later iteration.
            manager.schedule(() -> tryStart(manager, context), context.configuration().iterationStepMs(),
                    TimeUnit.MILLISECONDS);
        }
    }

    /**
     * The configuration is read again here rather than passed in from tryStart, so the comparison
     * uses whatever the context currently holds.
     */
    private static void moveToNextStep(final ClusterManager manager, final ClusterContext context) {
        // Get node address
        final NodeConfiguration nodeConfiguration = context.nodeConfiguration();
        final String nodeAddress = nodeConfiguration.nodeAddress();

        // Get primary node address
        final String primaryNodeAddress = nodeConfiguration.primaryNodeAddress()
                .map(PrimaryNodeAddress::address)
                .orElse(null);

        // Objects.equals does a null-safe comparison. For example, node "a" with primary "a" goes
        // to waitNodesAttachment, while node "a" with primary "b", or with an empty primary mapped
        // to null, goes to idle.
        if (Objects.equals(nodeAddress, primaryNodeAddress)) {
            // Current node is primary -> start cluster management
            LOGGER.info("Node is primary, start cluster management");
            manager.moveToState(ClusterStates.waitNodesAttachment());
        } else {
            // Current node is not primary -> go to idle
            LOGGER.info("Another node is primary, go to idle");
            manager.moveToState(ClusterStates.idle());
        }
    }

    @Override
    public void onExit(final ClusterManager manager, final ClusterContext context) {
        // Nothing to do
    }

    /**
     * The request is dropped whatever the reloadWarehouse value; nothing is queued for later.
     */
    @Override
    public void handleReInitCluster(final ClusterManager manager, final ClusterContext context,
            final boolean reloadWarehouse) {
        // Ignore if called, the cluster is starting
        LOGGER.info("Re-init requested but the cluster is stating, ignore request");
    }
}
