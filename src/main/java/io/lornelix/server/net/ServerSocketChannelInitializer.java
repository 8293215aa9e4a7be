/*
 * Builds the Netty pipeline for each accepted socket channel. Inbound bytes are cut into frames by
 * a 4-byte length prefix and then pass through the multi decoder and the protobuf decoder before
 * reaching FinalHandler, which wraps the given MessageHandler. Outbound writes go back through the
 * stream-chunk and protobuf encoders, and a length prefix is added last. Every handler except the
 * frame decoder is built once in the constructor and reused on every channel.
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

class ServerSocketChannelInitializer extends ChannelInitializer<SocketChannel> {

    /**
     * Each of these instances is created once and added to the pipeline of every channel this
     * initializer sets up.
     */
    private final ChannelHandler frameEncoder;
    private final ChannelHandler multiDecoder;
    private final ChannelHandler protobufDecoder;
    private final ChannelHandler protobufEncoder;
    private final ChannelHandler streamChunkEncoder;
    private final ChannelHandler finalHandler;

    private final int maxFrameLength;

    ServerSocketChannelInitializer(MessageHandler messageHandler) {
        this.frameEncoder = new LengthFieldPrepender(Integer.BYTES);

        this.multiDecoder = new MultiDecoder();
        this.protobufDecoder = new CustomProtobufDecoder();
        this.protobufEncoder = new CustomProtobufEncoder();
        this.streamChunkEncoder = new StreamChunkEncoder();

        // Read once at construction, so a later change to the option only affects initializers
        // built after it.
        this.maxFrameLength = ConfNetworkOptions.MAX_FRAME_LENGTH.getInt();

        this.finalHandler = new FinalHandler(messageHandler);
    }

    @Override
    protected void initChannel(SocketChannel channel) {
        final ChannelPipeline pipeline = channel.pipeline();

        // Created per channel because this decoder buffers partial frames for its own connection.
        // The length field sits at offset 0, is 4 bytes long and is stripped, so a frame with
        // prefix 10 yields a 10-byte payload. A declared length above maxFrameLength fails
        // decoding.
        pipeline.addLast("frameDecoder", new LengthFieldBasedFrameDecoder(maxFrameLength, 0, Integer.BYTES, 0, Integer.BYTES));
        pipeline.addLast("multiDecoder", multiDecoder);
        pipeline.addLast("protobufDecoder", protobufDecoder);
        // Netty runs outbound handlers from the tail toward the head, so a write passes
        // streamChunkEncoder, then protobufEncoder, and frameEncoder adds the 4-byte length last.
        pipeline.addLast("frameEncoder", frameEncoder);
        pipeline.addLast("protobufEncoder", protobufEncoder);
        pipeline.addLast("streamChunkEncoder", streamChunkEncoder);
        pipeline.addLast("finalHandler", finalHandler);
    }
}
