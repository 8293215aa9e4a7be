/*
 * Handles two forms of a dictionary-ids request. In the streamed form, the bytes arrive later as
 * chunks under a stream id; in the self-contained form, the message carries its bytes inline. Both
 * forms hand a reader to InputStreamService, which runs processStream on a worker thread and
 * passes the same request fields to DictionaryIdsRequestStreamProcessor. Any failure in processing
 * or in closing the stream goes to handleError, which reports a DictionaryIdsError to the
 * requesting node.
 */
package io.lornelix.server.net.stream.input;

import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.DictionaryIdsError;
import io.lornelix.server.net.message.SelfContentDictionaryIdsRequest;
import io.lornelix.server.net.message.StartDictionaryIdsRequestStream;
import io.lornelix.server.operation.dico_id.DictionaryIdsRequestStreamProcessor;
import io.netty.channel.ChannelHandlerContext;

import java.io.IOException;
import java.io.InputStream;

public class DictionaryIdsRequestStreamHandler {
    @NetMessageHandler
    public static void handleStartDictionaryIdsRequestStream(ChannelHandlerContext context, int nodeId, StartDictionaryIdsRequestStream startDictionaryIdsRequestStream) {
        // The overload taking the context and stream id registers a flow-controlled reader, so
        // chunks and the end marker for this id reach it and consumption status goes back over
        // this channel.
        InputStreamService.instance().startDataStreamReader(context, startDictionaryIdsRequestStream.getStreamId(), inputStream -> processStream(nodeId, startDictionaryIdsRequestStream, inputStream), exception -> handleError(nodeId, startDictionaryIdsRequestStream.getDictionaryIdsRequestId(), exception));
    }

    private static void processStream(int nodeId, StartDictionaryIdsRequestStream startDictionaryIdsRequestStream, InputStream inputStream) throws IOException {
        DictionaryIdsRequestStreamProcessor.processStream(nodeId, startDictionaryIdsRequestStream.getDictionaryIdsRequestId(), startDictionaryIdsRequestStream.getSchemaName(), startDictionaryIdsRequestStream.getTableName(), startDictionaryIdsRequestStream.getFieldName(), startDictionaryIdsRequestStream.getWordCount(), inputStream);
    }

    @NetMessageHandler
    public static void handleSelfContentDictionaryIdsRequest(ChannelHandlerContext context, int nodeId, SelfContentDictionaryIdsRequest selfContentDictionaryIdsRequest) {
        // The raw bytes are already in memory, so this path uses a plain stream with no stream-id
        // registration and no flow-control messages.
        InputStreamService.instance().startDataStreamReader(inputStream -> processStream(nodeId, selfContentDictionaryIdsRequest, inputStream), exception -> handleError(nodeId, selfContentDictionaryIdsRequest.getDictionaryIdsRequestId(), exception), selfContentDictionaryIdsRequest.getRawData().newInput());
    }

    private static void processStream(int nodeId, SelfContentDictionaryIdsRequest selfContentDictionaryIdsRequest, InputStream inputStream) throws IOException {
        DictionaryIdsRequestStreamProcessor.processStream(nodeId, selfContentDictionaryIdsRequest.getDictionaryIdsRequestId(), selfContentDictionaryIdsRequest.getSchemaName(), selfContentDictionaryIdsRequest.getTableName(), selfContentDictionaryIdsRequest.getFieldName(), selfContentDictionaryIdsRequest.getWordCount(), inputStream);
    }

    public static void handleError(int nodeId, long dictionaryIdsRequestId, Exception exception) {
        // For example, an IOException with message "boom" becomes "Error during DICTIONARY IDS
        // (IOException: boom)"; an exception without a message shows "null" there.
        DictionaryIdsError dictionaryIdsError = DictionaryIdsError.newBuilder().setDictionaryIdsRequestId(dictionaryIdsRequestId).setErrorMessage(String.format("Error during DICTIONARY IDS (%s: %s)", exception.getClass().getSimpleName(), exception.getMessage())).build();
        // The error is addressed by node id through NetworkService rather than written to the
        // channel context.
        NetworkService.instance().sendToNode(nodeId, dictionaryIdsError);
    }
}
