package io.lornelix.clustering.api.common;

import java.util.List;
import java.util.Optional;

/**
 * The configuration for the node, the object should be thread safe.
 */
public interface NodeConfiguration {
    /**
     * Set the configuration,  this should consist in the node address ({@code XXX.XXX.XXX.XXX:port}) of the Cluster
     * that will be entered, the address should be the one provided by the {@link #nodeAddress} method.
     *
     * Calling this method will result on deleting previous cluster configuration, by calling the {@link #setClusterConfiguration(String, int, List, boolean)}
     *
     * @param nodeAddress        the node address.
     * @param primaryNodeAddress the address of the primary node of the future cluster.
     */
    void setConfiguration(String nodeAddress, String primaryNodeAddress);

    /**
     * Get the address of the current node ({@code XXX.XXX.XXX.XXX:port}).
     *
     * @return the address of the current node.
     */
    String nodeAddress();

    /**
     * Get the step value for the iterations loop in order to put some delay between iterations.
     *
     * @return the time to wait between two iterations.
     */
    long iterationStepMs();

    /**
     * Set the cluster configuration based on server configuration sent by the Cluster Primary through the {@code initialize-node} message.
     * The {@code initializationId} is actually the identifier of the election and the id of the requested Cluster configuration. Also the {@code nodeId} and the
     * {@code nodeAddresses} received in the payload of the message.
     *
     * @param initializationId a unique identifier of the future state of the cluster. The identifier will identify any election for the mutation request that the node will receive
     *                         later during its life
     * @param nodeIdentifier the id of the node
     * @param nodeAddresses the list of the node addresses of the cluster.
     * @param reloadWarehouse the reload warehouse flag
     */
    void setClusterConfiguration(String initializationId, int nodeIdentifier, List<String> nodeAddresses, boolean reloadWarehouse);

    /**
     * Get the currentInitializationId id for the node.
     *
     * @return the currentInitializationId id for the node.
     */
    String initializationId();

    /**
     * Get the id of the node.
     *
     * @return the id of the node.
     */
    int nodeId();

    /**
     * Get the list of node addresses from the {@code initialize-node} message.
     *
     * @return the list of node addresses.
     */
    List<String> nodeAddresses();

    /**
     * Get the reload warehouse flag
     * @return the reload warehouse flag
     */
    boolean reloadWarehouse();

    /**
     * Set the primary node address
     *
     * @param primaryNodeAddress the new primary node address
     */
    void setPrimaryNodeAddress(String primaryNodeAddress);

    /**
     * Get the primary node address
     *
     * @return the primary node address
     */
    Optional<PrimaryNodeAddress> primaryNodeAddress();

    /**
     * Update the primary status
     *
     * @param primaryStatus the primary status
     */
    void updatePrimaryStatus(PrimaryStatus primaryStatus);

    /**
     * Get the primary status
     * @return the primary status
     */
    PrimaryStatus primaryStatus();


}
