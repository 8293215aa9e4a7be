/*
 * Holds one node's configuration in volatile fields that the setters replace and the accessors
 * read back, so a value written by one thread is visible to readers on other threads. The node's
 * own address and its primary address come from setConfiguration. The cluster layout
 * (initialization id, node id, address list and reload flag) comes from setClusterConfiguration,
 * and the primary status comes from updatePrimaryStatus. Until those setters run, the accessors
 * return defaults: a null initialization id, node id -1, an empty address list and an empty
 * primary-address Optional.
 */
package io.lornelix.clustering.impl.common;

import io.lornelix.clustering.api.common.NodeConfiguration;
import io.lornelix.clustering.api.common.PrimaryNodeAddress;
import io.lornelix.clustering.api.common.PrimaryStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * The simple node configuration implementation.
 */
public class SimpleNodeConfiguration implements NodeConfiguration {

    /**
     * Fixed at construction; NodeStateHelper reads it as the delay between checks of a pending
     * operation.
     */
    private final long iterationStepMs;

    private volatile List<String> nodeAddresses = Collections.emptyList();
    private volatile String initializationId = null;
    /**
     * -1 means no cluster configuration has been stored yet.
     */
    private volatile int nodeId = -1;
    private volatile boolean reloadWarehouse = false;
    private volatile String nodeAddress;
    private volatile PrimaryNodeAddress primaryNodeAddress;
    private volatile PrimaryStatus primaryStatus;

    /**
     * Instantiates a new instance of the node configuration.
     *
     * @param iterationStepMs the default iteration-step (milliseconds)
     */
    public SimpleNodeConfiguration(long iterationStepMs) {
        this.iterationStepMs = iterationStepMs;
        // Starts as a status built on a null address; setConfiguration replaces it with one built
        // on the configured primary address.
        this.primaryStatus = new PrimaryStatus(null, true);
    }

    @Override
    public void setConfiguration(String nodeAddress, String primaryNodeAddress) {
        this.nodeAddress = nodeAddress;
        this.primaryNodeAddress = new PrimaryNodeAddress(primaryNodeAddress);
        this.primaryStatus = new PrimaryStatus(this.primaryNodeAddress, true);
    }

    @Override
    public String nodeAddress() {
        return nodeAddress;
    }

    @Override
    public long iterationStepMs() {
        return iterationStepMs;
    }

    @Override
    public void setClusterConfiguration(String initializationId, int nodeId, List<String> nodeAddresses, boolean reloadWarehouse) {
        this.initializationId = initializationId;
        this.nodeId = nodeId;
        // Copies the caller's list so later changes to it don't reach this configuration. A null
        // list throws NullPointerException here, after initializationId and nodeId have already
        // been written.
        this.nodeAddresses = new ArrayList<>(nodeAddresses);
        this.reloadWarehouse = reloadWarehouse;
    }

    @Override
    public String initializationId() {
        return initializationId;
    }

    @Override
    public int nodeId() {
        return nodeId;
    }

    @Override
    public List<String> nodeAddresses() {
        return nodeAddresses;
    }

    @Override
    public boolean reloadWarehouse() {
        return reloadWarehouse;
    }

    @Override
    public void setPrimaryNodeAddress(String primaryNodeAddress) {
        // Unlike setConfiguration, this leaves primaryStatus as it was.
        this.primaryNodeAddress = new PrimaryNodeAddress(primaryNodeAddress);
    }

    @Override
    public Optional<PrimaryNodeAddress> primaryNodeAddress() {
        return Optional.ofNullable(primaryNodeAddress);
    }

    @Override
    public void updatePrimaryStatus(PrimaryStatus primaryStatus) {
        this.primaryStatus = primaryStatus;
    }

    @Override
    public PrimaryStatus primaryStatus() {
        return primaryStatus;
    }

}
