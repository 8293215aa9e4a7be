package io.lornelix.server.net.handler;

import com.google.protobuf.GeneratedMessageV3;

/**
 * The {@link TypedMessageHandler} is a specialized {@link MessageHandler} for one specific {@link GeneratedMessageV3}
 * subtype.
 *
 */
public interface TypedMessageHandler<T extends GeneratedMessageV3> extends MessageHandler {

    /**
     * MessageDispatcher uses this class as the key for this handler.
     */
    Class<T> type();

}
