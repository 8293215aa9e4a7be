/*
 * Turns a ProtobufMessage frame body into a NodeMessage holding the sender's node identifier and
 * the parsed protobuf message. The constructor builds a table from each top-level message type's
 * index in the LornelixProto descriptor to that type's parser, found by reflection. decode then
 * reads two ints, looks up the parser by the second one and parses the rest of the buffer. The
 * table is filled only in the constructor and only read afterwards, which is why one instance can
 * be shared across channels.
 */
package io.lornelix.server.net.codec;

import com.google.protobuf.Descriptors;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.Parser;

import io.lornelix.server.net.NodeMessage;
import io.lornelix.server.net.message.LornelixProto;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.CorruptedFrameException;
import io.netty.handler.codec.MessageToMessageDecoder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@ChannelHandler.Sharable
public class CustomProtobufDecoder extends MessageToMessageDecoder<ProtobufMessage> {

    private static final Logger LOGGER = LogManager.getLogger(CustomProtobufDecoder.class);

    /**
     * Keyed by the type's position among the file's top-level messages, the same number
     * CustomProtobufEncoder writes from getDescriptorForType().getIndex().
     */
    private final Map<Integer, Parser<? extends GeneratedMessageV3>> parsers = new HashMap<>();

    /**
     * Maps each top-level message index of the LornelixProto file to its parser. A type whose
     * class cannot be loaded is logged and skipped, so later frames with that index fail in
     * decode.
     */
    public CustomProtobufDecoder() {
        final Descriptors.FileDescriptor fileDescriptor = LornelixProto.getDescriptor();

        final String javaPackage = fileDescriptor.getOptions().getJavaPackage();
        final List<Descriptors.Descriptor> messageTypes = fileDescriptor.getMessageTypes();

        for (Descriptors.Descriptor messageType : messageTypes) {
            try {
                final int index = messageType.getIndex();
                final Parser<? extends GeneratedMessageV3> parser = retrieveParser(javaPackage, messageType);
                this.parsers.put(index, parser);
            } catch (ClassNotFoundException | InvocationTargetException | NoSuchMethodException |
                    IllegalAccessException e) {
                LOGGER.error("Unable to retrieve parser for message #{}, class: '{}'",
                        messageType.getIndex(), messageType.getFullName(), e);
            }
        }
    }

    /**
     * Builds the class name from the file's java package and the descriptor's simple name, calls
     * the static getDefaultInstance and takes that instance's parser; only top-level descriptors
     * reach here.
     */
    private static Parser<? extends GeneratedMessageV3> retrieveParser(String javaPackage,
            Descriptors.Descriptor descriptor) throws ClassNotFoundException, NoSuchMethodException,
            InvocationTargetException, IllegalAccessException {
        String className = javaPackage + "." + descriptor.getName();
        @SuppressWarnings("unchecked") Class<GeneratedMessageV3> clazz =
                (Class<GeneratedMessageV3>) Class.forName(className);
        Method getDefaultInstanceMethod = clazz.getMethod("getDefaultInstance");
        GeneratedMessageV3 instance = (GeneratedMessageV3) getDefaultInstanceMethod.invoke(clazz);
        return instance.getParserForType();
    }

    @Override
    public boolean acceptInboundMessage(Object msg) {
        return msg instanceof ProtobufMessage;
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ProtobufMessage protobufMessage,
            List<Object> out) throws Exception {
        ByteBuf byteBuf = protobufMessage.byteBuf();

        // The slice from MultiDecoder starts after the frame type, so the next two ints are the
        // sender's node identifier and then the descriptor index, in the order the encoder writes
        // them.
        int nodeIdentifier = byteBuf.readInt();
        int descriptorIndex = byteBuf.readInt();
        Parser<? extends GeneratedMessageV3> parser = this.parsers.get(descriptorIndex);

        // An unknown index, including one whose class failed to load in the constructor, fails the
        // frame instead of being skipped.
        if (null == parser) throw new CorruptedFrameException("No message parser for descriptor index: " + descriptorIndex);

        // ByteBufInputStream reads from the current reader index, so everything left after the two
        // ints is parsed as the message body.
        GeneratedMessageV3 message = parser.parseFrom(new ByteBufInputStream(byteBuf));

        out.add(new NodeMessage(nodeIdentifier, message));
    }
}
