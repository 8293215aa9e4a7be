/*
 * Waits while another node is primary. On entry it compares the local node address with the
 * configured primary address. If they match, it hands over to the suspend-and-wait-init state;
 * otherwise it checks again after one iteration step through the manager's scheduler. Re-init
 * requests are ignored in this state.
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

public class IdleClusterState implements ClusterState {
    private static final Logger LOGGER = LogManager.getLogger(IdleClusterState.class);

    @Override
    public ClusterStateName clusterState() {
        return ClusterStateName.IDLE;
    }

    @Override
    public void onEnter(ClusterManager manager, ClusterContext context) {
        // Idle is not final, check regularly the IP - to check if we could switch
        checkIsNoMoreIdle(manager, context);
    }

    /**
     * With no primary configured, the primary address is null, and Objects.equals then matches
     * only a null local address. Example: local "node-b", primary "node-a", so no match and a
     * retry after iterationStepMs milliseconds.
     */
    private static void checkIsNoMoreIdle(ClusterManager manager, ClusterContext context) {
        NodeConfiguration nodeConfiguration = context.nodeConfiguration();
        String nodeAddress = nodeConfiguration.nodeAddress();
        String primaryNodeAddress = nodeConfiguration.primaryNodeAddress()
                .map(PrimaryNodeAddress::address)
                .orElse(null);
        if (Objects.equals(nodeAddress, primaryNodeAddress)) {
            LOGGER.info("Node become primary, start cluster management");
            manager.moveToState(ClusterStates.suspendAndWaitInit());
        } else {
            LOGGER.debug("Another node is primary, retry later");
            // Each retry re-reads the node configuration, so a change of primary made in the
            // meantime is seen on the next step.
            manager.schedule(() -> checkIsNoMoreIdle(manager, context), context.configuration().iterationStepMs(),
                    TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public void onExit(ClusterManager manager, ClusterContext context) {
        // Nothing to do
    }

    @Override
    public void handleReInitCluster(ClusterManager manager, ClusterContext context, boolean reloadWarehouse) {
        LOGGER.info("Re-init requested but the cluster manager is idle, ignore request");
    }
}
