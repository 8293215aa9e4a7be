/*
 * Receives node lifecycle messages and forwards each one to the node manager held by the
 * ClusteringService singleton. The init message carries the full layout, while open, suspend and
 * migrate carry only an initialization id.
 */
package io.lornelix.server.clustering.node;

import io.lornelix.server.clustering.ClusteringService;
import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.InitNode;
import io.lornelix.server.net.message.MigrateCluster;
import io.lornelix.server.net.message.OpenCluster;
import io.lornelix.server.net.message.SuspendCluster;

public class NodeManagerMessageHandler {

    @NetMessageHandler
    public static void handleInitNode(int masterNodeId, InitNode initNode) {
        // The node id, address list, initialization id and reload flag go to the node manager as
        // separate arguments; masterNodeId is not used.
        ClusteringService.instance().nodeManager().handleInitNode(
                initNode.getInitializationId(),
                initNode.getNodeId(),
                initNode.getNodeAddressesList(),
                initNode.getReloadWarehouse()
        );
    }

    @NetMessageHandler
    public static void handleOpenCluster(int masterNodeId, OpenCluster openCluster) {
        // Only the initialization id from the message is passed to the node manager.
        ClusteringService.instance().nodeManager().handleOpenCluster(openCluster.getInitializationId());
    }

    @NetMessageHandler
    public static void handleSuspendCluster(int masterNodeId, SuspendCluster suspendCluster) {
        // Only the initialization id from the message is passed to the node manager.
        ClusteringService.instance().nodeManager().handleSuspendCluster(suspendCluster.getInitializationId());
    }

    @NetMessageHandler
    public static void handleMigrateCluster(int masterNodeId, MigrateCluster migrateCluster) {
        // Only the initialization id from the message is passed to the node manager.
        ClusteringService.instance().nodeManager().handleMigrateCluster(migrateCluster.getInitializationId());
    }
}
