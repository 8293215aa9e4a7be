package io.lornelix.clustering.api.node;

import io.netty.channel.ChannelFutureListener;

/**
 * Api for sending a message on a network from the Node
 */
public interface ClientClusterStatusNetworkInterface {
    /**
     * Send an 'update-node-status' message to a status port of the cluster.
     *
     * @param recipient  the address the status is sent to.
     * @param nodeStatus the node status.
     * @param listener   listener of the sent operation, may be notified of otherwise failed operation.
     */
    void sendUpdateNodeStatus(String recipient, NodeStatus nodeStatus, ChannelFutureListener listener);
}
