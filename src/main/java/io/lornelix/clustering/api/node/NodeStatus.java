package io.lornelix.clustering.api.node;

import io.lornelix.clustering.api.common.RemoteNodeStatus;

import java.util.Map;
import java.util.Optional;

/**
 * A Node status update; send by the Node when changing state. Will only contain information about
 * remote nodes that the Node is aware of (i.e. all remote nodes defined in the configuration
 * or only a subset, depending on the implementation).
 */
public interface NodeStatus {
    /**
     * The time of the update.
     *
     * @return the time of the update.
     */
    long updateTime();

    /**
     * Get the address of the node.
     *
     * @return the address of the node.
     */
    String nodeAddress();

    /**
     * The node monitor port
     * @return the node monitor port
     */
    int monitorPort();

    /**
     * The initialization id
     * @return the initialization id
     */
    String initializationId();

    /**
     * Gets the internal state of the node.
     *
     * @return the internal state of the node.
     */
    NodeStateName nodeState();

    /**
     * Get the remote node statuses.
     *
     * @return the remote node statuses.
     */
    Map<String, RemoteNodeStatus> remoteNodeStatus();

    /**
     * Get the node identifier.
     *
     * @return the node identifier.
     */
    int nodeIdentifier();


    /**
     * Gets the task current progression.
     *
     * @return the task current progression.
     */
    int currentProgression();

    /**
     * Get the task total progression.
     *
     * @return the task total progression.
     */
    int totalProgression();

    /**
     * Get the node error message
     *
     * @return the node error message, may be empty; will be present if the node is in error
     */
    Optional<String> errorMessage();
}
