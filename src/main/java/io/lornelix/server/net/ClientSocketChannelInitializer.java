/*
 * Builds the pipeline for each outbound socket channel. Inbound bytes are cut into length-prefixed
 * frames, then pass through multiDecoder and protobufDecoder to FinalHandler. Outbound messages
 * pass through the encoders in reverse order of addition: streamChunkEncoder, then
 * protobufEncoder, then frameEncoder, which prepends the length. Handlers held in fields are one
 * instance shared by every channel this initializer sets up. The frame decoder is created per
 * channel because it buffers partial frames for its own connection.
 */
package io.lornelix.server.net;

import io.lornelix.conf.ConfNetworkOptions;
import io.lornelix.server.net.codec.CustomProtobufDecoder;
import io.lornelix.server.net.codec.CustomProtobufEncoder;
import io.lornelix.server.net.codec.MultiDecoder;
import io.lornelix.server.net.codec.StreamChunkEncoder;
import io.lornelix.server.net.handler.MessageHandler;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;

class ClientSocketChannelInitializer extends ChannelInitializer<SocketChannel> {
    /**
     * Writes a 4-byte big-endian length equal to the payload size, matching the length field the
     * frame decoder reads on the peer.
     */
    private final ChannelHandler frameEncoder = new LengthFieldPrepender(Integer.BYTES);
    private final ChannelHandler multiDecoder = new MultiDecoder();
    private final ChannelHandler protobufDecoder = new CustomProtobufDecoder();
    private final ChannelHandler protobufEncoder = new CustomProtobufEncoder();
    private final ChannelHandler streamChunkEncoder = new StreamChunkEncoder();
    private final int maxFrameLength = ConfNetworkOptions.MAX_FRAME_LENGTH.getInt();
    private final ChannelHandler finalHandler;

    ClientSocketChannelInitializer(MessageHandler messageHandler) {
        this.finalHandler = new FinalHandler(messageHandler);
    }

    @Override
    protected void initChannel(SocketChannel channel) {
        ChannelPipeline pipeline = channel.pipeline();
        /* Decoders */
        pipeline.addLast("frameDecoder", new LengthFieldBasedFrameDecoder(
                maxFrameLength, 0, Integer.BYTES, 0, Integer.BYTES));
        pipeline.addLast("multiDecoder", multiDecoder);
        pipeline.addLast("protobufDecoder", protobufDecoder);

        /* Encoders */
        pipeline.addLast("frameEncoder", frameEncoder);
        pipeline.addLast("protobufEncoder", protobufEncoder);
        pipeline.addLast("streamChunkEncoder", streamChunkEncoder);

        /* Final */
        pipeline.addLast("finalHandler", finalHandler);
    }
}
