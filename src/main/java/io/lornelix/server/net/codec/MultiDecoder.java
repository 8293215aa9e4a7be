/*
 * Reads the leading type int of each inbound frame and wraps the rest as a ProtobufMessage, or as
 * a StreamChunk after reading an 8-byte stream id; any other type fails the frame.
 */
package io.lornelix.server.net.codec;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.CorruptedFrameException;
import io.netty.handler.codec.MessageToMessageDecoder;

import java.util.List;

/**
 * This codec multiplexes incoming messages to the sub protobuf decoder and the stream subchunk decoder.
 *
 */
@ChannelHandler.Sharable
public class MultiDecoder extends MessageToMessageDecoder<ByteBuf> {

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf byteBuf, List<Object> out) {
        int messageType = byteBuf.readInt();

        switch (messageType) {
            case CodecConstants.PROTOBUF_MESSAGE:
                // retainedSlice adds a reference because MessageToMessageDecoder releases the
                // input buffer once decode returns; the slice shares that memory and keeps it
                // alive until the wrapper is released.
                ProtobufMessage protobufMessage = new ProtobufMessage(byteBuf.retainedSlice());
                out.add(protobufMessage);
                break;
            case CodecConstants.STREAM_CHUNK:
                long streamId = byteBuf.readLong();
                StreamChunk streamChunk = new StreamChunk(streamId, byteBuf.retainedSlice());
                out.add(streamChunk);
                break;
            default:
                throw new CorruptedFrameException("Non managed message type: " + messageType);
        }
    }

}
