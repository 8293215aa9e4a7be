/*
 * Writes a StreamChunk as a 12-byte header, the 4-byte STREAM_CHUNK type plus the 8-byte stream
 * id, followed by the payload, joined in a composite buffer without copying.
 */
package io.lornelix.server.net.codec;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.CompositeByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageEncoder;

import java.util.List;

/**
 * Encoder for {@link StreamChunk}.
 */
@ChannelHandler.Sharable
public class StreamChunkEncoder extends MessageToMessageEncoder<StreamChunk> {

    @Override
    protected void encode(ChannelHandlerContext ctx, StreamChunk streamChunk, List<Object> out) {
        CompositeByteBuf compositeByteBuf = ctx.alloc().compositeBuffer(2);
        ByteBuf header = ctx.alloc().buffer(12)
                .writeInt(CodecConstants.STREAM_CHUNK)
                .writeLong(streamChunk.streamId());

        compositeByteBuf.addComponent(true, header);
        // retain is needed because MessageToMessageEncoder releases the StreamChunk after encode,
        // which releases this same buffer; the composite then holds its own reference.
        compositeByteBuf.addComponent(true, streamChunk.byteBuf().retain());

        out.add(compositeByteBuf);
    }

}
