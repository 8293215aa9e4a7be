/*
 * Reads rows from a separate data stream, identified by the channel context and the message's
 * stream id, and passes them to NodeServer.executeSendRow together with the master, node, request
 * id and sub id from the message.
 */
package io.lornelix.server.net.stream.input;

import io.lornelix.server.NodeServer;
import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.StartSendRowDataStream;
import io.netty.channel.ChannelHandlerContext;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class StartSendRowDataStreamHandler {
    /**
     * The error callback is empty, so a failure on this stream is neither logged nor reported
     * here.
     */
    @NetMessageHandler
    public static void handleTypedMessage(ChannelHandlerContext channelHandlerContext, int nodeId,
                                          StartSendRowDataStream startSendRowDataStream) {
        InputStreamService
                .instance()
                .startDataStreamReader(
                        channelHandlerContext,
                        startSendRowDataStream.getStreamId(),
                        inputStream -> processStream(startSendRowDataStream, inputStream),
                        exception -> {
                        });
    }

    /**
     * The stream is buffered before the DataInputStream wrapper, so the many small typed reads in
     * executeSendRow do not each reach the underlying stream.
     */
    private static void processStream(StartSendRowDataStream startSendRowDataStream, InputStream inputStream) throws IOException{
        NodeServer.executeSendRow(new DataInputStream(new BufferedInputStream(inputStream)), startSendRowDataStream.getMaster(),
                startSendRowDataStream.getNode(), startSendRowDataStream.getRequestId(), startSendRowDataStream.getSubId());
    }
}
