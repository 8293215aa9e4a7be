/*
 * Sends this node's status to the primary node, but only when the configuration holds a primary
 * address; with none, publishing silently does nothing. When each send completes, its outcome is
 * written back into the node configuration as a PrimaryStatus.
 */
package io.lornelix.clustering.impl.node;

import io.lornelix.clustering.api.common.NodeConfiguration;
import io.lornelix.clustering.api.common.PrimaryNodeAddress;
import io.lornelix.clustering.api.common.PrimaryStatus;
import io.lornelix.clustering.api.node.ClientClusterStatus;
import io.lornelix.clustering.api.node.ClientClusterStatusNetworkInterface;
import io.lornelix.clustering.api.node.NodeStatus;
import io.netty.channel.ChannelFuture;

public class SimpleClientClusterStatus implements ClientClusterStatus {

    private final ClientClusterStatusNetworkInterface networkInterface;
    private final NodeConfiguration nodeConfiguration;

    public SimpleClientClusterStatus(ClientClusterStatusNetworkInterface networkInterface,
            NodeConfiguration nodeConfiguration) {
        this.networkInterface = networkInterface;
        this.nodeConfiguration = nodeConfiguration;
    }

    @Override
    public void publishNodeStatus(NodeStatus nodeStatus) {
        nodeConfiguration.primaryNodeAddress().ifPresent(primaryNodeAddress -> {
            // The listener gets the Netty ChannelFuture of the send. A
            // failed send records a PrimaryStatus with success false instead of throwing.
            networkInterface.sendUpdateNodeStatus(primaryNodeAddress.address(), nodeStatus,
                    (future) -> publishNodeStatusListener(primaryNodeAddress, future));
        });
    }

    /**
     * The recorded address is the one captured when the send started, even if the configured
     * primary changed while the send was in flight.
     */
    private void publishNodeStatusListener(PrimaryNodeAddress primaryNodeAddress, ChannelFuture future) {
        nodeConfiguration.updatePrimaryStatus(new PrimaryStatus(primaryNodeAddress, future.isSuccess()));
    }
}
