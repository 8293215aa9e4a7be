/*
 * Drives the state machine. It holds the current state, starting with the start state, forwards
 * run and incoming requests to it, and calls the exit hook then the enter hook on each transition.
 * States call back into moveToState and schedule, so a transition made inside onEnter nests the
 * next onEnter on the same call stack.
 */
package io.lornelix.clustering.impl.cluster;

import io.lornelix.clustering.api.cluster.ClusterContext;
import io.lornelix.clustering.api.cluster.ClusterManager;
import io.lornelix.clustering.api.cluster.ClusterState;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SimpleClusterManager implements ClusterManager {
    private static final Logger LOGGER = LogManager.getLogger(SimpleClusterManager.class);
    private final ScheduledExecutorService scheduledExecutorService;
    private final ClusterContext clusterContext;
    /**
     * Changed only by moveToState; run() enters whatever state is current, so calling run twice
     * enters the same state again.
     */
    private ClusterState currentState = ClusterStates.start();

    public SimpleClusterManager(ScheduledExecutorService scheduledExecutorService, ClusterContext clusterContext) {
        this.scheduledExecutorService = scheduledExecutorService;
        this.clusterContext = clusterContext;
    }

    @Override
    public void run() {
        currentState.onEnter(this, clusterContext);
    }

    @Override
    public void handleArbiterAliveRequest(String nodeAddress, String payload) {
        currentState.handleArbiterAliveRequest(this, clusterContext, nodeAddress, payload);
    }

    @Override
    public void handleReInitCluster(boolean reloadWarehouse) {
        currentState.handleReInitCluster(this, clusterContext, reloadWarehouse);
    }

    @Override
    public void moveToState(ClusterState newState) {
        LOGGER.info("Move state {} => {}", currentState.clusterState(), newState.clusterState());
        // Exit runs on the old state before the switch and enter on the new one after it. Because
        // onEnter may itself call moveToState, a chain such as initialize then wait-to-migrate
        // finishes its entries recursively before this call returns.
        currentState.onExit(this, clusterContext);
        this.currentState = newState;
        currentState.onEnter(this, clusterContext);
    }

    @Override
    public void schedule(Runnable command, long delay, TimeUnit unit) {
        // The task runs later on one of the executor's threads, not on the caller's thread.
        scheduledExecutorService.schedule(command, delay, unit);
    }
}
