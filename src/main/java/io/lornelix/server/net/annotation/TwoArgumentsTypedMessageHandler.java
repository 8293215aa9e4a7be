/*
 * Wraps a static (int, message) method as a TypedMessageHandler for one message class. Only the
 * node id and the message reach the target. Any throwable from the call is logged and swallowed.
 */
package io.lornelix.server.net.annotation;

import com.google.protobuf.GeneratedMessageV3;

import io.lornelix.server.net.handler.TypedMessageHandler;
import io.netty.channel.ChannelHandlerContext;

import java.lang.invoke.MethodHandle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class TwoArgumentsTypedMessageHandler implements TypedMessageHandler<GeneratedMessageV3> {

    private static final Logger LOGGER = LogManager.getLogger(TwoArgumentsTypedMessageHandler.class);

    private final Class<GeneratedMessageV3> type;
    private final MethodHandle targetMethodHandle;

    TwoArgumentsTypedMessageHandler(Class<GeneratedMessageV3> type, MethodHandle targetMethodHandle) {
        this.type = type;
        this.targetMethodHandle = targetMethodHandle;
    }

    @Override
    public Class<GeneratedMessageV3> type() {
        return type;
    }

    @Override
    public void handleMessage(ChannelHandlerContext context, int nodeId, GeneratedMessageV3 message) {
        try {
            // The channel context is dropped, so these targets cannot reply on the channel through
            // it.
            targetMethodHandle.invoke(nodeId, message);
        } catch (Throwable t) {
            LOGGER.error("Error while processing network message", t);
        }
    }
}
