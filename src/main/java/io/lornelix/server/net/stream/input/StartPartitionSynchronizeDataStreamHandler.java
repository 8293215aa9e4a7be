/*
 * Applies a partition synchronize whose data comes on a separate stream named by the message's
 * stream id. InputStreamService attaches the reader through the channel context. Both callbacks
 * delegate to static methods of PartitionSynchronizeStreamProcessor, keyed by the request id and
 * master node id from the message.
 */
package io.lornelix.server.net.stream.input;

import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.StartPartitionSynchronizeDataStream;
import io.lornelix.server.operation.synchronize.partition.PartitionSynchronizeStreamProcessor;
import io.netty.channel.ChannelHandlerContext;

import java.io.InputStream;

public class StartPartitionSynchronizeDataStreamHandler {
    /**
     * The master node id is taken from the message, not from the nodeId parameter.
     */
    @NetMessageHandler
    public static void handleTypedMessage(ChannelHandlerContext channelHandlerContext, int nodeId,
                                          StartPartitionSynchronizeDataStream startDataStream) {
        InputStreamService
                .instance()
                .startDataStreamReader(
                        channelHandlerContext,
                        startDataStream.getStreamId(),
                        inputStream -> processStream(startDataStream, inputStream),
                        exception -> handleError(startDataStream, exception));
    }

    /**
     * Schema, table and single index name identify the partition data being synchronized from the
     * stream.
     */
    private static void processStream(StartPartitionSynchronizeDataStream startDataStream, InputStream inputStream) throws Exception{
        PartitionSynchronizeStreamProcessor.processStream(startDataStream.getRequestUniqueId(), startDataStream.getMasterNodeId(),
                startDataStream.getSchemaName(), startDataStream.getTableName(), startDataStream.getIndexName(), inputStream);
    }

    /**
     * Failures go back to the processor with the request id and master node id, as on the
     * self-contained path.
     */
    private static void handleError(StartPartitionSynchronizeDataStream startDataStream, Exception exception) {
        PartitionSynchronizeStreamProcessor.handleError(startDataStream.getRequestUniqueId(), startDataStream.getMasterNodeId(), exception);
    }
}
