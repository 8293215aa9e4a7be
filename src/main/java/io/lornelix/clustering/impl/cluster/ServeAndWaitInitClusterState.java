/*
 * Keeps the cluster serving while a re-initialization is pending. On entry it schedules a move to
 * the initialize state after the configured delay and does nothing else meanwhile. Further re-init
 * requests are ignored because one is already scheduled.
 */
package io.lornelix.clustering.impl.cluster;

import io.lornelix.clustering.api.cluster.ClusterContext;
import io.lornelix.clustering.api.cluster.ClusterManager;
import io.lornelix.clustering.api.cluster.ClusterState;
import io.lornelix.clustering.api.cluster.ClusterStateName;

import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ServeAndWaitInitClusterState implements ClusterState {
    private static final Logger LOGGER = LogManager.getLogger(ServeAndWaitInitClusterState.class);

    @Override
    public ClusterStateName clusterState() {
        return ClusterStateName.SERVE_AND_WAIT_INIT;
    }

    @Override
    public void onEnter(ClusterManager manager, ClusterContext context) {
        LOGGER.info("Re-initialize needed, will initialize soon");
        // This delay is in seconds, unlike the millisecond iteration step of the polling states.
        // When it ends, the move to initialization happens whatever state the manager is in at
        // that point.
        manager.schedule(() -> manager.moveToState(ClusterStates.initializeCluster()),
                context.configuration().reInitializeDelaySec(), TimeUnit.SECONDS);
    }

    @Override
    public void onExit(ClusterManager manager, ClusterContext context) {
        // Nothing to do
    }

    @Override
    public void handleReInitCluster(ClusterManager manager, ClusterContext context, boolean reloadWarehouse) {
        LOGGER.info("Re-init requested but a re-init is already schedule");
    }
}
