/*
 * Forwards the sender's end-of-stream marker, so the reader returns end of data after consuming
 * whatever is still buffered.
 */
package io.lornelix.server.net.stream.input;

import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.EndDataStream;

public class EndDataStreamHandler {
    @NetMessageHandler
    public static void handleTypedMessage(int nodeId, EndDataStream endDataStream) {
        InputStreamService.instance().endDataStream(endDataStream.getStreamId());
    }
}
