/*
 * A process-wide singleton routes each decoded protobuf message to the handler registered for its
 * exact class.
 */
package io.lornelix.server.net.handler;

import com.google.protobuf.GeneratedMessageV3;

import io.netty.channel.ChannelHandlerContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Dispatch incoming messages to their associated {@link MessageHandler}.
 *
 */
public class MessageDispatcher implements MessageHandler {

    private static final Logger LOGGER = LogManager.getLogger(MessageDispatcher.class);

    private static final MessageDispatcher INSTANCE = new MessageDispatcher();

    /**
     * ConcurrentHashMap lets handlers be registered while I/O threads dispatch; calling setHandler
     * for a class already present replaces the earlier handler.
     */
    private final Map<Class<? extends GeneratedMessageV3>, MessageHandler> handlers = new ConcurrentHashMap<>();

    private MessageDispatcher() {

    }

    public static MessageDispatcher instance() {
        return INSTANCE;
    }

    @Override
    public void handleMessage(ChannelHandlerContext context, int nodeId, GeneratedMessageV3 message) {
        // Lookup uses the message's exact runtime class, so a handler registered for a supertype
        // never matches; a message with no handler is logged at debug level and dropped.
        MessageHandler messageHandler = this.handlers.get(message.getClass());
        if (null == messageHandler) {
            LOGGER.debug("No handler for message: {}", message.getClass());
            return;
        }
        messageHandler.handleMessage(context, nodeId, message);
    }

    public void setHandler(Class<? extends GeneratedMessageV3> clazz,
            MessageHandler messageHandler) {
        this.handlers.put(clazz, messageHandler);
    }

    public void setHandler(TypedMessageHandler<?> typedMessageHandler) {
        // The key comes from the handler's own type(), so a handler whose type() returns
        // PingRequest.class receives only PingRequest messages.
        setHandler(typedMessageHandler.type(), typedMessageHandler);
    }
}
