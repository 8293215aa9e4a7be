/*
 * A mutable holder shared by every state of one manager. It exposes the collaborators given at
 * construction and keeps the current topology (initialization id plus ordered node addresses), a
 * waiting-start timestamp and the pending re-init request. States store these values and later
 * states read them, which is how results pass along the chain of states. Setters and getters store
 * and return plain fields without copying or synchronizing.
 */
package io.lornelix.clustering.impl.cluster;

import io.lornelix.clustering.api.cluster.ClusterConfiguration;
import io.lornelix.clustering.api.cluster.ClusterContext;
import io.lornelix.clustering.api.cluster.ClusterNetworkInterface;
import io.lornelix.clustering.api.cluster.ReInitializeRequest;
import io.lornelix.clustering.api.cluster.ServerClusterStatus;
import io.lornelix.clustering.api.common.NodeConfiguration;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class SimpleClusterContext implements ClusterContext {
    private final ClusterConfiguration clusterConfiguration;
    private final ClusterNetworkInterface networkInterface;
    private final ServerClusterStatus serverClusterStatus;
    private final NodeConfiguration nodeConfiguration;
    /**
     * Starts as a random id rather than null, so before the first initialization the running
     * state's id comparisons work against a non-null value.
     */
    private String currentInitializationId = UUID.randomUUID().toString();
    /**
     * Empty until the initialize state stores a topology; with an empty list, the running state's
     * missing-node and connection checks have no address to require.
     */
    private List<String> currentNodesConfiguration = Collections.emptyList();
    /**
     * Zero until a state sets it; this class only stores the value and applies no unit to it.
     */
    private long startWaitingForNodesTime = 0L;
    private ReInitializeRequest reInitializeRequest = ReInitializeRequest.NOTHING;

    public SimpleClusterContext(ClusterConfiguration clusterConfiguration, ClusterNetworkInterface networkInterface,
                                ServerClusterStatus serverClusterStatus, NodeConfiguration nodeConfiguration) {
        this.clusterConfiguration = clusterConfiguration;
        this.networkInterface = networkInterface;
        this.serverClusterStatus = serverClusterStatus;
        this.nodeConfiguration = nodeConfiguration;
    }

    @Override
    public ClusterConfiguration configuration() {
        return clusterConfiguration;
    }

    @Override
    public ClusterNetworkInterface networkInterface() {
        return networkInterface;
    }

    @Override
    public ServerClusterStatus serverClusterStatus() {
        return serverClusterStatus;
    }

    @Override
    public NodeConfiguration nodeConfiguration() {
        return nodeConfiguration;
    }

    @Override
    public void setCurrentClusterTopology(String initializationId, List<String> nodesConfiguration) {
        currentInitializationId = initializationId;
        // The list is stored as given, so later changes to the caller's list show through here.
        currentNodesConfiguration = nodesConfiguration;
    }

    @Override
    public String currentInitializationId() {
        return currentInitializationId;
    }

    @Override
    public List<String> currentNodesConfiguration() {
        return currentNodesConfiguration;
    }

    @Override
    public void setStartWaitingForNodesTime(long startWaitingForNodesTime) {
        this.startWaitingForNodesTime = startWaitingForNodesTime;
    }

    @Override
    public long startWaitingForNodesTime() {
        return startWaitingForNodesTime;
    }

    @Override
    public void setReInitializeRequest(ReInitializeRequest reInitializeRequest) {
        this.reInitializeRequest = reInitializeRequest;
    }

    @Override
    public ReInitializeRequest reInitializeRequest() {
        return reInitializeRequest;
    }
}
