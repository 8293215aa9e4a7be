/*
 * Delivers a merged select result from a separate data stream to
 * SelectMasterOperation.processSelectMergeResult. The channel context and the message's stream id
 * let InputStreamService bind the reader. The sending node id, request id and sub-request id
 * travel with the stream, and errors are only logged.
 */
package io.lornelix.server.net.stream.input;

import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.StartSelectMergeResultStream;
import io.lornelix.server.operation.select.SelectMasterOperation;
import io.netty.channel.ChannelHandlerContext;

import java.io.InputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StartSelectMergeResultStreamHandler {
    private static final Logger LOGGER = LogManager.getLogger(StartSelectMergeResultStreamHandler.class);

    /**
     * nodeId is captured in the lambda because merge processing needs the producing node, unlike
     * the plain select-result path.
     */
    @NetMessageHandler
    public static void handleTypedMessage(
            ChannelHandlerContext channelHandlerContext, int nodeId,
            StartSelectMergeResultStream startSelectMergeResultStream) {

        InputStreamService
                .instance()
                .startDataStreamReader(
                        channelHandlerContext,
                        startSelectMergeResultStream.getStreamId(),
                        inputStream -> processStream(nodeId, startSelectMergeResultStream, inputStream),
                        exception -> handleError(startSelectMergeResultStream, exception));
    }

    /**
     * The request id and sub-request id locate the pending part of the select that this stream
     * completes.
     */
    private static void processStream(int nodeId,
                                      StartSelectMergeResultStream startSelectMergeResultStream, InputStream inputStream) throws Exception{
        SelectMasterOperation.processSelectMergeResult(nodeId, startSelectMergeResultStream.getRequestUniqueId(),
                startSelectMergeResultStream.getSubRequestId(), inputStream);
    }

    /**
     * The warning reuses the select-result text, so the log line alone does not show that this was
     * a merge result.
     */
    private static void handleError(StartSelectMergeResultStream startSelectMergeResultStream, Exception exception) {
        LOGGER.warn("Error while processing select result for request: {}", startSelectMergeResultStream.getRequestUniqueId(), exception);
    }
}
