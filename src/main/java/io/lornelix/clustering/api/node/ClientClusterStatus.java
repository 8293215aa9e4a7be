package io.lornelix.clustering.api.node;

/**
 * API for communication with a Status port or status server.
 */
public interface ClientClusterStatus {
    /**
     * Send the node status to the Status port.
     *
     * @param nodeStatus the status update to send
     */
    void publishNodeStatus(NodeStatus nodeStatus);
}
