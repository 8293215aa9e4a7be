/*
 * Answers a PingRequest by sending, through NetworkService, a PingResponse with the same payload
 * back on the channel context the request arrived on.
 */
package io.lornelix.server.net.handler;

import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.PingRequest;
import io.lornelix.server.net.message.PingResponse;
import io.netty.channel.ChannelHandlerContext;

public class PingRequestMessageHandler {

    @NetMessageHandler
    public static void handleTypedMessage(ChannelHandlerContext context, int nodeId, PingRequest pingRequest) {
        PingResponse pingResponse = PingResponse.newBuilder()
                .setPayload(pingRequest.getPayload())
                .build();

        NetworkService.instance().send(context, pingResponse);
    }

}
