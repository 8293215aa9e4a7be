package io.lornelix.clustering.api.arbiter;

import io.netty.channel.ChannelFutureListener;

import java.util.Collection;

/**
 * Api for sending message on a network from the {@link ArbiterManager}
 */
public interface ArbiterNetworkInterface {
    /**
     * Send an 'arbiter-alive' request to the given node address, this request gives a payload consisting of a list of address separated by ', '.
     * Each address in the list (part from the payload) may reply 'alive' or 'not-alive', the target node is expected to reply how much of these reachable addresses (nodes)
     * it can reach in success
     *
     * @param recipient   the target node.
     * @param nodeAddress the address of this node, sent in the message.
     * @param payload     the payload to send with the message.
     * @param listener    an optional listener for the message.
     */
    void sendArbiterAliveRequest(String recipient, String nodeAddress, String payload, ChannelFutureListener listener);


    /**
     * Send a 'start-election' message telling every node in the Cluster that it's time to start an election.
     *
     * @param recipients  the list of node addresses to contact.
     * @param nodeAddress the address of this node, sent to the nodes.
     */
    void sendStartElection(Collection<String> recipients, String nodeAddress);
}
