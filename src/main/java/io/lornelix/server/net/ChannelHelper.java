/*
 * Attaches a node index to a Netty channel as a channel attribute and reads it back, so that code
 * holding only the channel, such as a pipeline handler, can tell which configured node it belongs
 * to.
 */
package io.lornelix.server.net;

import io.netty.channel.Channel;
import io.netty.util.AttributeKey;

import java.util.OptionalInt;

public final class ChannelHelper {
    private static final AttributeKey<Integer> NODE_ID_KEY = AttributeKey
            .newInstance(ChannelHelper.class.getName() + ".nodeId");

    private ChannelHelper() {
    }

    public static void setNodeId(Channel channel, int nodeId) {
        channel.attr(NODE_ID_KEY).set(nodeId);
    }

    public static OptionalInt getNodeId(Channel channel) {
        Integer nodeId = channel.attr(NODE_ID_KEY).get();
        // A channel never passed to setNodeId has no attribute value, so the result is empty
        // instead of a default index.
        return null == nodeId ? OptionalInt.empty() : OptionalInt.of(nodeId);
    }
}
