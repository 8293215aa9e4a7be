package io.lornelix.clustering.api.node;

/**
 * An interface used to trigger the publishing of the node status; automatically called by the Node Manager.
 */
public interface NodeStatusPublisher {
    /**
     * Send the node status update to the Cluster.
     */
    void publishStatus();
}
