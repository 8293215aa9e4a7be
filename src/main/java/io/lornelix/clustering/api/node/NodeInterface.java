package io.lornelix.clustering.api.node;

import io.lornelix.clustering.api.common.RemoteNodeStatus;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

/**
 * Interface for the Node control.
 */
public interface NodeInterface {
    /**
     * Get the Node remote node statuses.
     *
     * @return the Node remote node statuses.
     */
    Map<String, RemoteNodeStatus> remoteNodesStatus();

    /**
     * Get current initialization id of the Node.
     *
     * @return current initialization id of the Node.
     */
    String currentInitializationId();

    /**
     * Initialize the Node.
     *
     * @param initializationId      the current initialization id of the cluster.
     * @param nodeId            the node id.
     * @param nodeAddresses    the list of node addresses of the cluster.
     * @param reloadWarehouse   re-load the warehouse
     * @return a {@link Future} that can be listened to to be notified of the end of the operation.
     * @throws NodeInterfaceException raised if an exception occurs on the interface side.
     */
    Future<?> initialize(String initializationId, int nodeId, List<String> nodeAddresses, boolean reloadWarehouse) throws NodeInterfaceException;

    /**
     * Bootstrap the Node.
     *
     * @return a {@link Future} that can be listened to to be notified of the end of the operation.
     * @throws NodeInterfaceException raised if an exception occurs on the interface side.
     */
    Future<?> bootstrap() throws NodeInterfaceException;

    /**
     * Connect to the other nodes of the cluster.
     *
     * @return a {@link Future} that can be listened to to be notified of the end of the operation.
     * @throws NodeInterfaceException raised if an exception occurs on the interface side.
     */
    Future<?> connectToOtherNodes() throws NodeInterfaceException;

    /**
     * Load the Node with data.
     *
     * @return a {@link Future} that can be listened to to be notified of the end of the operation.
     * @throws NodeInterfaceException raised if an exception occurs on the interface side.
     */
    Future<?> load() throws NodeInterfaceException;

    /**
     * Migrate data to the Node.
     *
     * @return a {@link Future} that can be listened to to be notified of the end of the operation.
     * @throws NodeInterfaceException raised if an exception occurs on the interface side.
     */
    Future<?> migrate() throws NodeInterfaceException;

    /**
     * Open the Node to serve data.
     *
     * @return a {@link Future} that can be listened to to be notified of the end of the operation.
     * @throws NodeInterfaceException raised if an exception occurs on the interface side.
     */
    Future<?> open() throws NodeInterfaceException;

    /**
     * Shutdown the cluster.
     *
     * @return a {@link Future} that can be listened to to be notified of the end of the operation.
     * @throws NodeInterfaceException raised if an exception occurs on the interface side.
     */
    Future<?> shutdown() throws NodeInterfaceException;
}
