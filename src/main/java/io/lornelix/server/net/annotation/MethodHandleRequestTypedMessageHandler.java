/*
 * Adapts a static request-bound handler method to TypedMessageHandler. For each message it reads
 * the request id through one method handle, looks up the live Request in Master, and calls the
 * target with the node id, the request and the message. Messages whose request is no longer known
 * are dropped. Any failure, including one thrown by the target, is logged and not rethrown.
 */
package io.lornelix.server.net.annotation;

import com.google.protobuf.GeneratedMessageV3;

import io.lornelix.server.Master;
import io.lornelix.server.Request;
import io.lornelix.server.net.handler.TypedMessageHandler;
import io.netty.channel.ChannelHandlerContext;

import java.lang.invoke.MethodHandle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class MethodHandleRequestTypedMessageHandler implements TypedMessageHandler<GeneratedMessageV3> {

    private static final Logger LOGGER = LogManager.getLogger(MethodHandleRequestTypedMessageHandler.class);

    private final Class<GeneratedMessageV3> type;
    private final MethodHandle requestIdMethodHandle;
    private final MethodHandle targetMethodHandle;

    MethodHandleRequestTypedMessageHandler(Class<GeneratedMessageV3> type, MethodHandle requestIdMethodHandle, MethodHandle targetMethodHandle) {
        this.type = type;
        this.requestIdMethodHandle = requestIdMethodHandle;
        this.targetMethodHandle = targetMethodHandle;
    }

    @Override
    public Class<GeneratedMessageV3> type() {
        return type;
    }

    @Override
    public void handleMessage(ChannelHandlerContext context, int nodeId, GeneratedMessageV3 message) {
        try {
            // invoke adapts the call to the getter's real signature, so a message of the wrong
            // class fails here with a ClassCastException, which the catch below logs.
            final int requestId = (int) requestIdMethodHandle.invoke(message);
            final Request request = Master.getRequestAndLogMissing(requestId);
            // A null result means Master holds no request for this id, so the message is ignored.
            if (null != request) {
                //Still alive
                targetMethodHandle.invoke(nodeId, request, message);
            }
        } catch (Throwable t) {
            LOGGER.error("Error while processing network message", t);
        }
    }
}
