/*
 * Tells every node of the current topology to migrate under the current initialization id, then
 * moves at once to waiting for nodes ready to serve. It reads the id and address list that the
 * initialize state stored in the context, so that topology must already be set when this state is
 * entered. Re-init requests are ignored here.
 */
package io.lornelix.clustering.impl.cluster;

import io.lornelix.clustering.api.cluster.ClusterContext;
import io.lornelix.clustering.api.cluster.ClusterManager;
import io.lornelix.clustering.api.cluster.ClusterState;
import io.lornelix.clustering.api.cluster.ClusterStateName;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MigrateClusterState implements ClusterState {
    private static final Logger LOGGER = LogManager.getLogger(MigrateClusterState.class);

    @Override
    public ClusterStateName clusterState() {
        return ClusterStateName.MIGRATE;
    }

    @Override
    public void onEnter(ClusterManager manager, ClusterContext context) {
        sendMigrateCluster(context);
        // The move happens right after sending, without waiting for replies; the next state checks
        // readiness.
        manager.moveToState(ClusterStates.waitNodesReadyToServe());
    }

    private static void sendMigrateCluster(ClusterContext context) {
        String initializationId = context.currentInitializationId();
        List<String> nodeAddresses = context.currentNodesConfiguration();
        context.networkInterface()
                .sendMigrateCluster(nodeAddresses, initializationId);
    }

    @Override
    public void onExit(ClusterManager manager, ClusterContext context) {
        // Nothing to do
    }

    @Override
    public void handleReInitCluster(ClusterManager manager, ClusterContext context, boolean reloadWarehouse) {
        LOGGER.info("Re-init requested but the cluster is already migrating, ignore request");
    }
}
