/*
 * Holds an immutable snapshot of one node's status as built by the manager: time, address, monitor
 * port, initialization id, state name, remote node map, node id, progress counters and an optional
 * error message. Values are kept exactly as passed in. The remote map is stored by reference, so
 * this class does not guard it against later changes by whoever owns it.
 */
package io.lornelix.clustering.impl.node;

import io.lornelix.clustering.api.common.RemoteNodeStatus;
import io.lornelix.clustering.api.node.NodeStateName;
import io.lornelix.clustering.api.node.NodeStatus;

import java.util.Map;
import java.util.Optional;

public class SimpleNodeStatus implements NodeStatus {
    /**
     * Milliseconds since the epoch, taken by the manager from System.currentTimeMillis() when the
     * snapshot was built.
     */
    private final long updateTime;
    private final String nodeAddress;
    private final int monitorPort;
    private final String initializationId;
    private final NodeStateName nodeStateName;
    /**
     * Maps each remote node key to its connection status, the same map the serve state checks for
     * CONNECTED.
     */
    private final Map<String, RemoteNodeStatus> remoteNodeStatus;
    private final int nodeIdentifier;
    /**
     * The current and total progression come together from the Cluster status, read through two
     * separate getStatus() calls.
     */
    private final int currentProgression;
    private final int totalProgression;
    /**
     * May be null when neither the context nor the cluster had an error.
     */
    private final String errorMessage;

    public SimpleNodeStatus(long updateTime,
            String nodeAddress,
            int monitorPort,
            String initializationId,
            NodeStateName nodeStateName,
            Map<String, RemoteNodeStatus> remoteNodeStatus,
            int nodeIdentifier,
            int currentProgression,
            int totalProgression,
            String errorMessage) {
        this.updateTime = updateTime;
        this.nodeAddress = nodeAddress;
        this.monitorPort = monitorPort;
        this.initializationId = initializationId;
        this.nodeStateName = nodeStateName;
        this.remoteNodeStatus = remoteNodeStatus;
        this.nodeIdentifier = nodeIdentifier;
        this.currentProgression = currentProgression;
        this.totalProgression = totalProgression;
        this.errorMessage = errorMessage;
    }

    @Override
    public long updateTime() {
        return updateTime;
    }

    @Override
    public String nodeAddress() {
        return nodeAddress;
    }

    @Override
    public int monitorPort() {
        return monitorPort;
    }

    @Override
    public String initializationId() {
        return initializationId;
    }

    @Override
    public NodeStateName nodeState() {
        return nodeStateName;
    }

    @Override
    public Map<String, RemoteNodeStatus> remoteNodeStatus() {
        return remoteNodeStatus;
    }

    @Override
    public int nodeIdentifier() {
        return nodeIdentifier;
    }

    @Override
    public int currentProgression() {
        return currentProgression;
    }

    @Override
    public int totalProgression() {
        return totalProgression;
    }

    @Override
    public Optional<String> errorMessage() {
        // A null message comes back as an empty Optional instead of null.
        return Optional.ofNullable(errorMessage);
    }

    @Override
    public String toString() {
        // A null initializationId or errorMessage prints as the text null inside the quotes, for
        // example errorMessage='null'.
        return "NodeStatus{" +
                "updateTime=" + updateTime +
                ", nodeAddress='" + nodeAddress + '\'' +
                ", monitorPort=" + monitorPort +
                ", initializationId='" + initializationId + '\'' +
                ", nodeState=" + nodeStateName +
                ", remoteNodeStatus=" + remoteNodeStatus +
                ", nodeIdentifier=" + nodeIdentifier +
                ", currentProgression=" + currentProgression +
                ", totalProgression=" + totalProgression +
                ", errorMessage='" + errorMessage + '\'' +
                '}';
    }
}
