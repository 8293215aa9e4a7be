package io.lornelix.server.net.handler;

import com.google.protobuf.GeneratedMessageV3;

import io.netty.channel.ChannelHandlerContext;

/**
 * A MessageHandler is a handler for every incoming message with a protocol buffer type.
 *
 */
@FunctionalInterface
public interface MessageHandler {

    /**
     * Handle an incoming message.
     *
     * @param context {@link ChannelHandlerContext} of the incoming message
     * @param nodeId  identifier of the node sending the message
     * @param message {@link GeneratedMessageV3} message
     */
    void handleMessage(ChannelHandlerContext context, int nodeId, GeneratedMessageV3 message);
}
