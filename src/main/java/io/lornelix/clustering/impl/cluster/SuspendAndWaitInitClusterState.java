/*
 * Suspend-and-wait state: on entry it sends a suspend message to the nodes of the current
 * initialization, tagged with its initialization id. It then schedules a move to the
 * initialize-cluster state after reInitializeDelaySec seconds. Re-init requests arriving during
 * that delay are logged and ignored, since the scheduled transition already re-initializes.
 */
package io.lornelix.clustering.impl.cluster;

import io.lornelix.clustering.api.cluster.ClusterContext;
import io.lornelix.clustering.api.cluster.ClusterManager;
import io.lornelix.clustering.api.cluster.ClusterState;
import io.lornelix.clustering.api.cluster.ClusterStateName;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SuspendAndWaitInitClusterState implements ClusterState {

    private static final Logger LOGGER = LogManager.getLogger(SuspendAndWaitInitClusterState.class);

    @Override
    public ClusterStateName clusterState() {
        return ClusterStateName.SUSPEND_AND_WAIT_INIT;
    }

    /**
     * The suspend is sent before the delayed transition is scheduled, so nodes receive it at the
     * start of the wait.
     */
    @Override
    public void onEnter(final ClusterManager manager, final ClusterContext context) {
        // Needs to re-init
        LOGGER.info("Suspend & re-initialize needed");

        // Send suspend cluster message
        sendSuspendCluster(context);

        // Instruct to re-init
        manager.schedule(() -> manager.moveToState(ClusterStates.initializeCluster()),
                context.configuration().reInitializeDelaySec(), TimeUnit.SECONDS);
    }

    /**
     * The node list and initialization id both come from the context's current initialization, so
     * only nodes in that configuration are addressed, under that id.
     */
    private static void sendSuspendCluster(final ClusterContext context) {
        // Get current initialization id
        final String initializationId = context.currentInitializationId();
        // Get the nodes that considered
        final List<String> nodeAddresses = context.currentNodesConfiguration();
        // Send the suspend cluster
        context.networkInterface().sendSuspendCluster(nodeAddresses, initializationId);
    }

    @Override
    public void onExit(final ClusterManager manager, final ClusterContext context) {
        // Nothing to do
    }

    /**
     * The request is ignored whatever the reloadWarehouse value, and the already scheduled move to
     * initializeCluster stays in place.
     */
    @Override
    public void handleReInitCluster(final ClusterManager manager, final ClusterContext context,
            final boolean reloadWarehouse) {
        // Ignore if called, re-init is already scheduled
        LOGGER.info("Re-init requested but a re-init is already schedule");
    }
}
