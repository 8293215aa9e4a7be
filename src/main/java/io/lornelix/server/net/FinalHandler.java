/*
 * Acts as the last inbound handler. It routes each decoded NodeMessage, with its sender index, to
 * the MessageHandler and each StreamChunk to InputStreamService, and logs anything else. It is
 * marked sharable so a single instance can sit in many channel pipelines. It holds no per-channel
 * state. On disconnect it reports a node index only for channels tagged through ChannelHelper.
 */
package io.lornelix.server.net;

import io.lornelix.server.net.codec.StreamChunk;
import io.lornelix.server.net.handler.MessageHandler;
import io.lornelix.server.net.stream.input.InputStreamService;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@ChannelHandler.Sharable
class FinalHandler extends ChannelInboundHandlerAdapter {
    private static final Logger LOGGER = LogManager.getLogger(FinalHandler.class);

    private final MessageHandler messageHandler;

    FinalHandler(MessageHandler messageHandler) {
        this.messageHandler = messageHandler;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        LOGGER.trace("Receiving message: {} on channel: {}", msg, ctx.channel());
        if (msg instanceof NodeMessage) {
            NodeMessage nodeMessage = (NodeMessage) msg;
            try {
                messageHandler.handleMessage(ctx, nodeMessage.nodeId(), nodeMessage.message());
            } catch (Throwable t) {
                LOGGER.error("Non managed exception while processing incoming message", t);
                // Throwable can be rethrown here without declaring it, because the try body throws
                // no checked exceptions. Netty then hands it to exceptionCaught below, so the
                // failure is logged a second time at info level.
                throw t;
            }
        } else if (msg instanceof StreamChunk) {
            InputStreamService.instance().handleStreamChunk((StreamChunk) msg);
        } else {
            LOGGER.debug("Received non managed message type: {}", msg.getClass());
        }
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        LOGGER.trace("Channel connected: {}", ctx.channel());
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        LOGGER.trace("Channel disconnected: {}", ctx.channel());
        // Untagged channels, which have no node index attribute, disconnect with only the trace
        // line.
        ChannelHelper.getNodeId(ctx.channel()).ifPresent(FinalHandler::nodeDisconnected);
    }

    private static void nodeDisconnected(int nodeId) {
        LOGGER.info("Disconnected from node {}", nodeId);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // The exception is only logged. It is not passed further down the pipeline and the channel
        // is not closed here.
        LOGGER.info("Exception on channel: {}", ctx.channel(), cause);
    }
}
