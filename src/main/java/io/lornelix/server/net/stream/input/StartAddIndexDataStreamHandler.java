package io.lornelix.server.net.stream.input;

import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.StartAddIndexDataStream;
import io.lornelix.server.operation.add_index.AddIndexStreamProcessor;
import io.netty.channel.ChannelHandlerContext;

import java.io.InputStream;

/**
 * Reads add-index data from the channel under the stream id given in this message, rather than
 * data carried inside the message.
 */
public class StartAddIndexDataStreamHandler {
    @NetMessageHandler
    public static void handleTypedMessage(ChannelHandlerContext channelHandlerContext, int nodeId,
                                          StartAddIndexDataStream startSendRowDataStream) {
        // Both callbacks get the same request id and master node id, so processing and failure
        // refer to one request.
        InputStreamService
                .instance()
                .startDataStreamReader(
                        channelHandlerContext,
                        startSendRowDataStream.getStreamId(),
                        inputStream -> processStream(startSendRowDataStream, inputStream),
                        exception -> handleError(startSendRowDataStream, exception));
    }

    /**
     * The master comes from the message; the sender's nodeId is not used.
     */
    private static void processStream(StartAddIndexDataStream startSendRowDataStream, InputStream inputStream) throws Exception{
        AddIndexStreamProcessor.processStream(startSendRowDataStream.getRequestUniqueId(), startSendRowDataStream.getMasterNodeId(),
                startSendRowDataStream.getSchemaName(), startSendRowDataStream.getTableName(), startSendRowDataStream.getIndexName(), inputStream);
    }

    private static void handleError(StartAddIndexDataStream startSendRowDataStream, Exception exception) {
        AddIndexStreamProcessor.handleError(startSendRowDataStream.getRequestUniqueId(), startSendRowDataStream.getMasterNodeId(), exception);
    }
}
