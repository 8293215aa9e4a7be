package io.lornelix.clustering.api.common;

import java.util.Map;

/**
 * A Node status update; send by the Node when changing state, contains the status of all configured remote nodes.
 */
public class NodeStatusUpdate {
    /**
     * Every field is final and set once by the constructor. The constructor does no validation, so
     * null or out-of-range values are stored as given.
     */
    private final long updateTime;
    private final String nodeAddress;
    private final int monitorPort;
    private final String initializationId;
    /**
     * Plain string, whereas NodeStatus reports the state as a NodeStateName.
     */
    private final String nodeState;
    /**
     * Keys and values are plain strings, whereas NodeStatus uses RemoteNodeStatus values.
     */
    private final Map<String, String> remoteNodeStatus;
    private final int nodeIdentifier;
    private final int currentProgression;
    private final int totalProgression;
    /**
     * Null when there is no error, whereas NodeStatus exposes an Optional.
     */
    private final String criticalErrorMessage;

    /**
     * Constructor.
     *
     * @param updateTime          the time of the update.
     * @param nodeAddress         the address of the node (' XXX.XXX.XXX.XXX').
     * @param monitorPort         the monitor port
     * @param initializationId    the initialization id
     * @param nodeState           the internal state of the node.
     * @param remoteNodeStatus    status of remote nodes.
     * @param nodeIdentifier      the node id
     * @param currentProgression  the current advancement
     * @param totalProgression    the total advancement
     * @param criticalErrorMessage the critical error message or null if no error occurs
     */
    public NodeStatusUpdate(long updateTime, String nodeAddress, int monitorPort, String initializationId, String nodeState, Map<String, String> remoteNodeStatus,
                            int nodeIdentifier, int currentProgression, int totalProgression, String criticalErrorMessage) {
        this.updateTime = updateTime;
        this.nodeAddress = nodeAddress;
        this.monitorPort = monitorPort;
        this.initializationId = initializationId;
        this.nodeState = nodeState;
        // The caller's map is kept by reference, not copied, so later changes to it show through
        // this update.
        this.remoteNodeStatus = remoteNodeStatus;
        this.nodeIdentifier = nodeIdentifier;
        this.currentProgression = currentProgression;
        this.totalProgression = totalProgression;
        this.criticalErrorMessage = criticalErrorMessage;
    }

    /**
     * Get the time of the update.
     *
     * @return the time of the update.
     */
    public long updateTime() {
        return updateTime;
    }

    /**
     * Get the node address.
     *
     * @return the node address.
     */
    public String nodeAddress() {
        return nodeAddress;
    }

    /**
     * Get the node monitor port.
     * @return the node monitor port
     */
    public int monitorPort() {
        return monitorPort;
    }

    /**
     * Get the initialization id
     * @return the initialization id
     */
    public String initializationId() {
        return initializationId;
    }

    /**
     * Get the internal state of the node.
     *
     * @return the internal state of the node.
     */
    public String nodeState() {
        return nodeState;
    }

    /**
     * Get the all remote node statuses.
     *
     * @return the all remote node statuses.
     */
    public Map<String, String> remoteNodeStatus() {
        // Returns the stored map itself, so any change made through it is seen by every holder of
        // this update.
        return remoteNodeStatus;
    }

    /**
     * Get the node id.
     *
     * @return the node id.
     */
    public int nodeIdentifier() { return nodeIdentifier; }

    /**
     * Gte the task current progression
     *
     * @return the task current progression
     */
    public int currentProgression() { return currentProgression; }

    /**
     * Gte the task total progression
     *
     * @return the task total progression
     */
    public int totalProgression() { return totalProgression; }

    /**
     * Get the node critical error message
     *
     * @return the node critical error message or null; will be non-null if the node is in error
     */
    public String criticalErrorMessage() { return criticalErrorMessage; }
}
