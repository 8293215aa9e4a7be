/*
 * Runs a load-from-select whose input arrives as a separate data stream identified by the
 * message's stream id. InputStreamService attaches the reader using the channel context and that
 * id. processStream forwards the stream to LoadNodeOperation.executeLoadSelect, and handleError
 * logs failures. Apart from where the stream comes from, it matches the self-contained load-select
 * handler.
 */
package io.lornelix.server.net.stream.input;

import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.StartLoadSelectStream;
import io.lornelix.server.operation.load.LoadNodeOperation;
import io.netty.channel.ChannelHandlerContext;

import java.io.InputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StartLoadSelectStreamHandler {
    private static final Logger LOGGER = LogManager.getLogger(StartLoadSelectStreamHandler.class);

    /**
     * The incoming nodeId is captured and later passed on as the master node id of the load.
     */
    @NetMessageHandler
    public static void handleTypedMessage(ChannelHandlerContext channelHandlerContext, int nodeId,
            StartLoadSelectStream startLoadSelectStream) {

        InputStreamService
                .instance()
                .startDataStreamReader(
                        channelHandlerContext,
                        startLoadSelectStream.getStreamId(),
                        inputStream -> processStream(nodeId, startLoadSelectStream, inputStream),
                        exception -> handleError(startLoadSelectStream, exception));

    }

    /**
     * User, schema and virtual table name come from the start message, and the rows come from the
     * stream.
     */
    private static void processStream(int masterNodeId,
                                      StartLoadSelectStream startLoadSelectStream, InputStream inputStream) throws Exception{

        LoadNodeOperation.executeLoadSelect(masterNodeId, startLoadSelectStream.getRequestUniqueId(),
                startLoadSelectStream.getUser(), startLoadSelectStream.getSchemaName(), startLoadSelectStream.getVTableName(),
                inputStream);

    }

    /**
     * Errors are only logged with the request id, and no reply is sent from here.
     */
    private static void handleError(StartLoadSelectStream startLoadSelectStream, Exception exception) {
        LOGGER.warn("Error while processing load from select for request: {}", startLoadSelectStream.getRequestUniqueId(), exception);
    }
}
