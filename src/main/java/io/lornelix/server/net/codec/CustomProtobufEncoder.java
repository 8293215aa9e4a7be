/*
 * Writes an outgoing protobuf message as the PROTOBUF_MESSAGE type int, this node's identifier
 * from Client, the message type's index in its proto file and then the serialized bytes, which is
 * the layout MultiDecoder and CustomProtobufDecoder read back in that order.
 */
package io.lornelix.server.net.codec;

import com.google.protobuf.GeneratedMessageV3;

import io.lornelix.server.Client;
import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageEncoder;

import java.util.List;

@ChannelHandler.Sharable
public class CustomProtobufEncoder extends MessageToMessageEncoder<GeneratedMessageV3> {

    @Override
    protected void encode(ChannelHandlerContext ctx, GeneratedMessageV3 message, List<Object> out)
            throws Exception {
        ByteBuf byteBuf = ctx.alloc().buffer();
        byteBuf.writeInt(CodecConstants.PROTOBUF_MESSAGE);
        byteBuf.writeInt(Client.get().getNodeIdentifier());
        int descriptorIndex = message.getDescriptorForType().getIndex();

        byteBuf.writeInt(descriptorIndex);
        byteBuf.writeBytes(message.toByteArray());
        out.add(byteBuf);
    }
}
