/*
 * Turns a node's current status into an UpdateNodeStatus message and sends it to one recipient,
 * passing the caller's listener through for the send result. The node state and each remote node
 * status travel as strings produced by toString, and the error message is set only when present.
 */
package io.lornelix.server.clustering.node;

import io.lornelix.clustering.api.node.ClientClusterStatusNetworkInterface;
import io.lornelix.clustering.api.node.NodeStatus;
import io.lornelix.clustering.impl.NetworkHelper;
import io.lornelix.server.net.message.UpdateNodeStatus;
import io.netty.channel.ChannelFutureListener;

public class DefaultClientClusterStatusNetworkInterface implements ClientClusterStatusNetworkInterface {

    @Override
    public void sendUpdateNodeStatus(String recipient, NodeStatus nodeStatus, ChannelFutureListener futureListener) {
        UpdateNodeStatus.Builder builder = UpdateNodeStatus.newBuilder()
                .setUpdateTime(nodeStatus.updateTime())
                .setNodeAddress(nodeStatus.nodeAddress())
                .setMonitorPort(nodeStatus.monitorPort())
                .setInitializationId(nodeStatus.initializationId())
                .setNodeState(nodeStatus.nodeState().toString())
                .setNodeIdentifier(nodeStatus.nodeIdentifier())
                .setCurrentProgression(nodeStatus.currentProgression())
                .setTotalProgression(nodeStatus.totalProgression());
        // Copies each remote status entry keyed by node address, with the status written as a
        // string; an empty map adds no entries.
        nodeStatus.remoteNodeStatus().forEach((nodeAddress, remoteNodeStatus) -> {
            builder.putRemoteNodeStatus(nodeAddress, remoteNodeStatus.toString());
        });
        // Leaving the field unset when there is no error lets the receiver detect absence with
        // hasCriticalErrorMessage, as ClusterManagerMessageHandler does.
        nodeStatus.errorMessage().ifPresent(builder::setCriticalErrorMessage);
        NetworkHelper.sendMessage(recipient, builder.build(), futureListener);
    }
}
