package io.lornelix.clustering.api.cluster;

import java.util.Collection;
import java.util.List;

/**
 * Api for sending a message on a network from the Server
 */
public interface ClusterNetworkInterface {
    /**
     * Send a 'suspend-cluster' message to all the nodes in the currently registered nodes.
     *
     * @param nodeAddresses     the node addresses concerned by the message.
     * @param initializationId  the initialization id of the nodes.
     */
    void sendSuspendCluster(Collection<String> nodeAddresses, String initializationId);

    /**
     * Send an 'init-node' request to the target node.
     *
     * @param nodeAddress       the address of the target node.
     * @param initializationId  the initialization id of the cluster.
     * @param nodeId            the id of the node.
     * @param targetAddresses   the list of node addresses corresponding to the target node.
     * @param reloadWarehouse   indicate if the Warehouse should be reloaded
     */
    void sendInitNode(String nodeAddress, String initializationId, int nodeId, List<String> targetAddresses, boolean reloadWarehouse);

    /**
     * Send an 'open-cluster' request to all nodes in the provided list of node addresses
     *
     * @param targetAddresses   the node addresses concerned by the message.
     * @param initializationId  the initialization id of the cluster.
     */
    void sendOpenCluster(Collection<String> targetAddresses, String initializationId);

    /**
     * Send an 'arbiter-alive' response to the Arbiter.
     *
     * @param targetAddress   the target for the response it can be a node address or a server address (e.g. '127.0.0.1:9091')
     * @param senderAddress   the sender of the response it can be a node address or the server address (e.g. '127.0.0.1:9091')
     * @param payload         the payload of the response.
     */
    void sendArbiterAliveResponse(String targetAddress, String senderAddress, String payload);

    /**
     * Send a 'migrate-cluster' request to all nodes in the provided list of node addresses
     *
     * @param targetAddresses  the node addresses concerned by the message.
     * @param initializationId the initialization id of the cluster.
     */
    void sendMigrateCluster(Collection<String> targetAddresses, String initializationId);
}
