/*
 * Starts a new cluster generation. On entry it picks the nodes whose state allows initialization
 * and builds an ordered address list with the local node first. It sends each picked node an init
 * message carrying a fresh initialization id, the node's index in that list and the
 * warehouse-reload flag. It then records the id and list in the context as the current topology
 * and moves straight to waiting for nodes to be ready to migrate, a state that reads that topology
 * back. Re-init requests arriving meanwhile are ignored.
 */
package io.lornelix.clustering.impl.cluster;

import io.lornelix.clustering.api.cluster.ClusterContext;
import io.lornelix.clustering.api.cluster.ClusterManager;
import io.lornelix.clustering.api.cluster.ClusterState;
import io.lornelix.clustering.api.cluster.ClusterStateName;
import io.lornelix.clustering.api.cluster.ReInitializeRequest;
import io.lornelix.clustering.api.node.NodeStatus;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class InitializeClusterClusterState implements ClusterState {
    private static final Logger LOGGER = LogManager.getLogger(InitializeClusterClusterState.class);

    @Override
    public ClusterStateName clusterState() {
        return ClusterStateName.INITIALIZE_CLUSTER;
    }

    @Override
    public void onEnter(ClusterManager manager, ClusterContext context) {
        Collection<NodeStatus> readyForInitNodes = context.serverClusterStatus()
                .allNodeStatus()
                .stream()
                .filter(InitializeClusterClusterState::isReadyForInit)
                .collect(Collectors.toList());
        initCluster(context, readyForInitNodes);
        manager.moveToState(ClusterStates.waitNodesReadyToMigrate());
    }

    /**
     * Nodes still bootstrapping, initializing, connecting, loading, migrating or waiting for
     * configuration are left out. Nodes waiting for init, ready, serving or in error are included,
     * so a node in error gets re-initialized. Any unlisted state is left out with a warning.
     */
    private static boolean isReadyForInit(NodeStatus nodeStatus) {
        switch (nodeStatus.nodeState()) {
            case BOOTSTRAP:
            case INITIALIZE:
            case CONNECT_TO_NODES:
            case LOAD:
            case MIGRATE:
            case WAIT_FOR_CONFIGURATION: return false;

            case WAIT_FOR_INIT:
            case READY_TO_MIGRATE:
            case READY_TO_SERVE:
            case SERVE:
            case ERROR:
                return true;
            default:
                LOGGER.warn("Non managed node-state: {}, consider the node as not ready for init", nodeStatus.nodeState());
                return false;
        }
    }

    private static void initCluster(ClusterContext context, Collection<NodeStatus> readyForInitNodes) {
        // The list is built before any message is sent, because each node's id is its position in
        // this list.
        List<String> nodeAddresses = buildNodeAddressList(context, readyForInitNodes);
        String initializationId = UUID.randomUUID().toString();
        // Only RE_INIT_AND_RELOAD_WAREHOUSE gives true; NOTHING and RE_INIT both give false.
        boolean reloadWarehouse = ReInitializeRequest.RE_INIT_AND_RELOAD_WAREHOUSE == context.reInitializeRequest();
        readyForInitNodes.forEach(nodeStatus -> {
            // Each picked node's address is in the list, so its id falls in 0 to n-1, and the
            // local node gets 0 when it is among the picked nodes.
            int nodeId = nodeAddresses.indexOf(nodeStatus.nodeAddress());
            context.networkInterface()
                    .sendInitNode(nodeStatus.nodeAddress(), initializationId, nodeId, nodeAddresses, reloadWarehouse);
        });
        // The topology is stored after the sends, and later states send their messages to exactly
        // this list under this id.
        context.setCurrentClusterTopology(initializationId, nodeAddresses);
    }

    /**
     * Example: picked nodes "node-c" and "node-a" plus local "node-b" sort to [node-a, node-b,
     * node-c]; the local index is 1, and the swap gives [node-b, node-a, node-c]. If the local
     * address is absent (index -1) or already first (0), the sorted order is kept.
     */
    private static List<String> buildNodeAddressList(ClusterContext context, Collection<NodeStatus> allNodeStatus) {
        List<String> nodeAddresses = allNodeStatus.stream()
                .map(NodeStatus::nodeAddress)
                .sorted()
                .collect(Collectors.toList());
        String primaryNodeAddress = context.nodeConfiguration().nodeAddress();
        int primaryAddressIndex = nodeAddresses.indexOf(primaryNodeAddress);
        if (0 < primaryAddressIndex) {
            Collections.swap(nodeAddresses, 0, primaryAddressIndex);
        }
        return nodeAddresses;
    }

    @Override
    public void onExit(ClusterManager manager, ClusterContext context) {
        // Nothing to do
    }

    @Override
    public void handleReInitCluster(ClusterManager manager, ClusterContext context, boolean reloadWarehouse) {
        LOGGER.info("Re-init requested but the cluster is already doing an initialization, ignore request");
    }
}
