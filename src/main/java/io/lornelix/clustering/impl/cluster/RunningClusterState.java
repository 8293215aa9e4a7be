/*
 * Watches the cluster once it is running. On entry it clears any pending re-init request, tells
 * the current topology's nodes to open the cluster, then checks cluster health. While all is well,
 * it checks again every iteration step through the scheduler. Each check either leaves for a
 * re-init path or schedules exactly one follow-up check. Re-init requests received here are only
 * recorded in the context and acted on at the next check.
 */
package io.lornelix.clustering.impl.cluster;

import io.lornelix.clustering.api.cluster.ClusterContext;
import io.lornelix.clustering.api.cluster.ClusterManager;
import io.lornelix.clustering.api.cluster.ClusterState;
import io.lornelix.clustering.api.cluster.ClusterStateName;
import io.lornelix.clustering.api.cluster.ReInitializeRequest;
import io.lornelix.clustering.api.common.RemoteNodeStatus;
import io.lornelix.clustering.api.node.NodeStateName;
import io.lornelix.clustering.api.node.NodeStatus;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RunningClusterState implements ClusterState {
    private static final Logger LOGGER = LogManager.getLogger(RunningClusterState.class);

    @Override
    public ClusterStateName clusterState() {
        return ClusterStateName.RUNNING;
    }

    @Override
    public void onEnter(ClusterManager manager, ClusterContext context) {
        // Clearing first drops any request stored before this state was entered, so the first
        // health check does not trigger an immediate re-init for it.
        context.setReInitializeRequest(ReInitializeRequest.NOTHING);
        openCluster(context);
        checkClusterHealth(manager, context);
    }

    private static void openCluster(ClusterContext context) {
        String initializationId = context.currentInitializationId();
        List<String> nodeAddresses = context.currentNodesConfiguration();
        context.networkInterface()
                .sendOpenCluster(nodeAddresses, initializationId);
    }

    /**
     * The checks run in order and the first match wins. An explicit request goes straight to
     * initialization; a node waiting for init keeps the cluster serving while a re-init is
     * scheduled; missing, erroring or disconnected nodes suspend the cluster first. A missing node
     * is acted on before a waiting one when both hold.
     */
    private static void checkClusterHealth(ClusterManager manager, ClusterContext context) {
        if (ReInitializeRequest.NOTHING != context.reInitializeRequest()) {
            LOGGER.info("Re-init requested: {}", context.reInitializeRequest());
            manager.moveToState(ClusterStates.initializeCluster());
        } else if (areNodesMissing(context)) {
            LOGGER.info("At least one node is missing, suspend & re-init cluster");
            manager.moveToState(ClusterStates.suspendAndWaitInit());
        } else if (areNodesPendingForInit(context)) {
            LOGGER.info("At least one node is waiting for initialization, re-init cluster");
            manager.moveToState(ClusterStates.serveAndWaitInit());
        } else if (areNodesInError(context)) {
            LOGGER.info("At least one node is in error, suspend & re-init cluster");
            manager.moveToState(ClusterStates.suspendAndWaitInit());
        } else if (areNodesDisconnected(context)) {
            LOGGER.info("Some nodes are not properly connected together, suspend & re-init cluster");
            manager.moveToState(ClusterStates.suspendAndWaitInit());
        } else {
            LOGGER.debug("All nodes are fine, check again cluster health later");
            manager.schedule(() -> checkClusterHealth(manager, context),
                    context.configuration().iterationStepMs(), TimeUnit.MILLISECONDS);
        }
    }

    /**
     * A node counts as alive only if it reports the current initialization id. Example: topology
     * [a, b], with a reporting the current id and b an older one, gives alive {a}, so b is missing
     * and the result is true. Visible nodes outside the topology do not affect the result.
     */
    private static boolean areNodesMissing(ClusterContext context) {
        String currentInitializationId = context.currentInitializationId();
        Set<String> aliveNodes = context.serverClusterStatus()
                .allNodeStatus()
                .stream()
                .filter(nodeStatus -> Objects.equals(currentInitializationId, nodeStatus.initializationId()))
                .map(NodeStatus::nodeAddress)
                .collect(Collectors.toSet());
        return !aliveNodes.containsAll(context.currentNodesConfiguration());
    }

    private static boolean areNodesPendingForInit(ClusterContext context) {
        return context.serverClusterStatus().allNodeStatus().stream()
                .anyMatch(nodeStatus -> NodeStateName.WAIT_FOR_INIT == nodeStatus.nodeState());
    }

    private static boolean areNodesInError(ClusterContext context) {
        return context.serverClusterStatus().allNodeStatus().stream()
                .anyMatch(nodeStatus -> NodeStateName.ERROR == nodeStatus.nodeState());
    }

    /**
     * Nodes in BOOTSTRAP are skipped. Every other visible node, including one outside the
     * topology, must report each topology address as CONNECTED, otherwise the result is true.
     */
    private static boolean areNodesDisconnected(ClusterContext context) {
        return !context.serverClusterStatus().allNodeStatus().stream()
                .filter(nodeStatus -> NodeStateName.BOOTSTRAP != nodeStatus.nodeState())
                .allMatch(nodeStatus -> remoteNodesAreConnected(context, nodeStatus));
    }

    /**
     * An address absent from the node's map counts as NOT_CONNECTED. Example: topology [a, b] with
     * map {a: CONNECTED} gives false.
     */
    private static boolean remoteNodesAreConnected(ClusterContext context, NodeStatus nodeStatus) {
        List<String> currentNodesConfiguration = context.currentNodesConfiguration();
        Map<String, RemoteNodeStatus> remoteNodeStatus = nodeStatus.remoteNodeStatus();
        return currentNodesConfiguration.stream()
                .allMatch(nodeAddress -> RemoteNodeStatus.CONNECTED == remoteNodeStatus.getOrDefault(nodeAddress, RemoteNodeStatus.NOT_CONNECTED));
    }

    @Override
    public void onExit(ClusterManager manager, ClusterContext context) {
        // Nothing to do
    }

    @Override
    public void handleReInitCluster(ClusterManager manager, ClusterContext context, boolean reloadWarehouse) {
        // The flag is read at the next health check; the last call made before that check decides
        // whether the warehouse is reloaded.
        ReInitializeRequest reInitializeRequest = reloadWarehouse
                ? ReInitializeRequest.RE_INIT_AND_RELOAD_WAREHOUSE
                : ReInitializeRequest.RE_INIT;
        context.setReInitializeRequest(reInitializeRequest);
    }
}
