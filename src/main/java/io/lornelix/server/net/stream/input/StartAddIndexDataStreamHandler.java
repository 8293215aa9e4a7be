/*
 * Adds index data that arrives as a separate data stream rather than inside the message. The
 * ChannelHandlerContext and the stream id from the message let InputStreamService attach a reader
 * to that stream. Processing and failures both go to static methods of AddIndexStreamProcessor,
 * keyed by the request id and master node id.
 */
package io.lornelix.server.net.stream.input;

import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.StartAddIndexDataStream;
import io.lornelix.server.operation.add_index.AddIndexStreamProcessor;
import io.netty.channel.ChannelHandlerContext;

import java.io.InputStream;

public class StartAddIndexDataStreamHandler {
    /**
     * The channel context and stream id are passed first here, in place of the raw-payload input
     * that the self-contained handlers pass last.
     */
    @NetMessageHandler
    public static void handleTypedMessage(ChannelHandlerContext channelHandlerContext, int nodeId,
                                          StartAddIndexDataStream startAddIndexDataStream) {
        InputStreamService
                .instance()
                .startDataStreamReader(
                        channelHandlerContext,
                        startAddIndexDataStream.getStreamId(),
                        inputStream -> processStream(startAddIndexDataStream, inputStream),
                        exception -> handleError(startAddIndexDataStream, exception));
    }

    /**
     * Schema, table and index name tell the processor which index to fill from the stream.
     */
    private static void processStream(StartAddIndexDataStream startAddIndexDataStream, InputStream inputStream) throws Exception{
        AddIndexStreamProcessor.processStream(startAddIndexDataStream.getRequestUniqueId(), startAddIndexDataStream.getMasterNodeId(),
                startAddIndexDataStream.getSchemaName(), startAddIndexDataStream.getTableName(), startAddIndexDataStream.getIndexName(), inputStream);
    }

    /**
     * The processor receives the failure with the request id and master node id, so it can handle
     * it for the right request.
     */
    private static void handleError(StartAddIndexDataStream startAddIndexDataStream, Exception exception) {
        AddIndexStreamProcessor.handleError(startAddIndexDataStream.getRequestUniqueId(), startAddIndexDataStream.getMasterNodeId(), exception);
    }
}
