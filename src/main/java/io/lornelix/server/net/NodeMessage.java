/*
 * An immutable pair of a sender node index and a decoded protobuf message, which FinalHandler
 * hands to the MessageHandler. toString prints only the message type name, not its field values,
 * so log lines stay short.
 */
package io.lornelix.server.net;

import com.google.protobuf.GeneratedMessageV3;

public final class NodeMessage {
    private final int nodeId;
    private final GeneratedMessageV3 message;

    public NodeMessage(int nodeId, GeneratedMessageV3 message) {
        this.nodeId = nodeId;
        this.message = message;
    }

    public int nodeId() {
        return nodeId;
    }

    public GeneratedMessageV3 message() {
        return message;
    }

    @Override
    public String toString() {
        return "NodeMessage{nodeId=" + nodeId + ", message=" + message.getDescriptorForType().getName() + '}';
    }
}
