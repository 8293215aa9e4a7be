/*
 * Receives arbiter-related network messages and hands each one to the arbiter manager held by the
 * ClusteringService singleton, unpacking the message into plain fields on the way.
 */
package io.lornelix.server.clustering.arbiter;

import io.lornelix.server.clustering.ClusteringService;
import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.ArbiterAliveResponse;
import io.lornelix.server.net.message.StartElection;

public class ArbiterManagerMessageHandler {

    @NetMessageHandler
    public static void handleStartElection(int masterNodeId, StartElection startElection) {
        ClusteringService.instance().arbiterManager().handleStartElection(startElection.getNodeAddress());
    }

    @NetMessageHandler
    public static void handleArbiterAliveResponse(int masterNodeId, ArbiterAliveResponse arbiterAliveResponse) {
        // The payload goes to the arbiter manager unchanged, together with the responding node's
        // address.
        ClusteringService.instance().arbiterManager().handleArbiterAliveResponse(arbiterAliveResponse.getNodeAddress(),
                arbiterAliveResponse.getPayload());
    }
}
