/*
 * Sends the cluster manager's outgoing messages by building each one and passing it to
 * NetworkHelper. Suspend, open and migrate carry only the initialization id; each is built once
 * and sent to every recipient. InitNode goes to a single node with its node id, the full address
 * list and the reload-warehouse flag. The alive response answers an arbiter with a node address
 * and payload.
 */
package io.lornelix.server.clustering.cluster;

import io.lornelix.clustering.api.cluster.ClusterNetworkInterface;
import io.lornelix.clustering.impl.NetworkHelper;
import io.lornelix.server.net.message.ArbiterAliveResponse;
import io.lornelix.server.net.message.InitNode;
import io.lornelix.server.net.message.MigrateCluster;
import io.lornelix.server.net.message.OpenCluster;
import io.lornelix.server.net.message.SuspendCluster;

import java.util.Collection;
import java.util.List;

public class DefaultClusterNetworkInterface implements ClusterNetworkInterface {

    @Override
    public void sendSuspendCluster(Collection<String> recipients, String initializationId) {
        SuspendCluster suspendCluster = SuspendCluster.newBuilder().setInitializationId(initializationId).build();
        // The same message goes to every recipient; an empty collection sends nothing.
        recipients.forEach(recipient -> NetworkHelper.sendMessage(recipient, suspendCluster));
    }

    @Override
    public void sendInitNode(String recipient, String initializationId, int nodeId, List<String> nodeAddresses, boolean reloadWarehouse) {
        // The node id is given per call, so each recipient needs its own InitNode. The address
        // list and initialization id are the same values the caller passes on each call.
        InitNode initNode = InitNode.newBuilder()
                .setInitializationId(initializationId)
                .setNodeId(nodeId)
                .addAllNodeAddresses(nodeAddresses)
                .setReloadWarehouse(reloadWarehouse)
                .build();
        NetworkHelper.sendMessage(recipient, initNode);
    }

    @Override
    public void sendOpenCluster(Collection<String> recipients, String initializationId) {
        OpenCluster openCluster = OpenCluster.newBuilder().setInitializationId(initializationId).build();
        recipients.forEach(recipient -> NetworkHelper.sendMessage(recipient, openCluster));
    }

    @Override
    public void sendArbiterAliveResponse(String arbiterAddress, String nodeAddress, String payload) {
        ArbiterAliveResponse arbiterAliveResponse = ArbiterAliveResponse.newBuilder()
                .setNodeAddress(nodeAddress)
                .setPayload(payload)
                .build();
        // The response goes to arbiterAddress and carries the payload the caller supplies.
        NetworkHelper.sendMessage(arbiterAddress, arbiterAliveResponse);
    }

    @Override
    public void sendMigrateCluster(Collection<String> recipients, String initializationId) {
        MigrateCluster migrateCluster = MigrateCluster.newBuilder().setInitializationId(initializationId).build();
        // As with suspend and open, a single migrate message is reused for all recipients.
        recipients.forEach(recipient -> NetworkHelper.sendMessage(recipient, migrateCluster));
    }
}
