/*
 * Synchronizes table data from a separate data stream, bound by the channel context and the
 * message's stream id. One SynchronizeStreamProcessor is built from the request id, master node
 * id, schema, table and index-name map, and its methods serve as the stream and error callbacks.
 */
package io.lornelix.server.net.stream.input;

import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.StartSynchronizeStream;
import io.lornelix.server.operation.synchronize.stream.SynchronizeStreamProcessor;
import io.netty.channel.ChannelHandlerContext;

public class StartSynchronizeStreamHandler {
    @NetMessageHandler
    public static void handleTypedMessage(ChannelHandlerContext channelHandlerContext, int nodeId,
                                          StartSynchronizeStream startSynchronizeStream) {

        // The processor must exist before the reader starts, because its bound method references
        // are the callbacks, and both share this instance.
        SynchronizeStreamProcessor synchronizeStreamProcessor =
                new SynchronizeStreamProcessor(startSynchronizeStream.getRequestUniqueId(),
                        startSynchronizeStream.getMasterNodeId(), startSynchronizeStream.getSchemaName(),
                        startSynchronizeStream.getTableName(), startSynchronizeStream.getIndexNamesMap());

        InputStreamService
                .instance()
                .startDataStreamReader(
                        channelHandlerContext,
                        startSynchronizeStream.getStreamId(),
                        synchronizeStreamProcessor::processStream,
                        synchronizeStreamProcessor::handleError);
    }
}
