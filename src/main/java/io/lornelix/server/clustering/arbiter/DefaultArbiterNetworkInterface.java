/*
 * Sends the arbiter's outgoing messages by building each one from the given fields and handing it
 * to NetworkHelper for delivery. An alive request goes to a single recipient and passes the
 * caller's listener through for the send result. A start-election message is built once and sent
 * to every recipient with no listener.
 */
package io.lornelix.server.clustering.arbiter;

import io.lornelix.clustering.api.arbiter.ArbiterNetworkInterface;
import io.lornelix.clustering.impl.NetworkHelper;
import io.lornelix.server.net.message.ArbiterAliveRequest;
import io.lornelix.server.net.message.StartElection;
import io.netty.channel.ChannelFutureListener;

import java.util.Collection;

public class DefaultArbiterNetworkInterface implements ArbiterNetworkInterface {

    @Override
    public void sendArbiterAliveRequest(String recipient,
                                        String nodeAddress,
                                        String payload,
                                        ChannelFutureListener futureListener) {
        ArbiterAliveRequest arbiterAliveRequest = ArbiterAliveRequest.newBuilder()
                .setNodeAddress(nodeAddress)
                .setPayload(payload)
                .build();
        // The caller's Netty listener is handed to NetworkHelper with the message, so the caller
        // learns how the write ended.
        NetworkHelper.sendMessage(recipient, arbiterAliveRequest, futureListener);
    }

    @Override
    public void sendStartElection(Collection<String> recipients,
                                  String nodeAddress) {
        StartElection startElection = StartElection.newBuilder()
                .setNodeAddress(nodeAddress)
                .build();
        // The same message instance is reused for each recipient; an empty collection sends
        // nothing.
        recipients.forEach(recipient -> NetworkHelper.sendMessage(recipient, startElection));
    }
}
