/*
 * Wraps a static (ChannelHandlerContext, int, message) method as a TypedMessageHandler for one
 * message class. It passes the context, node id and message straight through the handle. Any
 * throwable from the call is logged and swallowed, so one failing handler does not reach the
 * pipeline.
 */
package io.lornelix.server.net.annotation;

import com.google.protobuf.GeneratedMessageV3;

import io.lornelix.server.net.handler.TypedMessageHandler;
import io.netty.channel.ChannelHandlerContext;

import java.lang.invoke.MethodHandle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class ThreeArgumentsTypedMessageHandler implements TypedMessageHandler<GeneratedMessageV3> {

    private static final Logger LOGGER = LogManager.getLogger(ThreeArgumentsTypedMessageHandler.class);

    private final Class<GeneratedMessageV3> type;
    private final MethodHandle targetMethodHandle;

    ThreeArgumentsTypedMessageHandler(Class<GeneratedMessageV3> type, MethodHandle targetMethodHandle) {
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
            // invoke adapts the static types here to the target's exact parameter types and casts
            // the message to its declared subclass.
            targetMethodHandle.invoke(context, nodeId, message);
        } catch (Throwable t) {
            LOGGER.error("Error while processing network message", t);
        }
    }
}
