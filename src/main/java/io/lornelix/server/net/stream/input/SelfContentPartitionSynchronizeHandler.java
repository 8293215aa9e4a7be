/*
 * Applies a partition synchronize whose data is embedded in the message. The raw payload is opened
 * as an input stream and handed to InputStreamService. The processing callback and the error
 * callback both delegate to static methods of PartitionSynchronizeStreamProcessor, keyed by the
 * request id and the master node id from the message.
 */
package io.lornelix.server.net.stream.input;

import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.SelfContentPartitionSynchronize;
import io.lornelix.server.operation.synchronize.partition.PartitionSynchronizeStreamProcessor;

import java.io.InputStream;

public class SelfContentPartitionSynchronizeHandler {
    /**
     * The master node id is read from the message rather than taken from the nodeId parameter.
     */
    @NetMessageHandler
    public static void handleTypedMessage(int nodeId,
                                          SelfContentPartitionSynchronize selfContentPartitionSynchronize) {
        InputStreamService
                .instance()
                .startDataStreamReader(
                        inputStream -> processStream(selfContentPartitionSynchronize, inputStream),
                        exception -> handleError(selfContentPartitionSynchronize, exception), selfContentPartitionSynchronize.getRawData().newInput()
                );
    }

    /**
     * Schema, table and single index name select which partition data the processor writes from
     * the stream.
     */
    private static void processStream(SelfContentPartitionSynchronize selfContentPartitionSynchronize, InputStream inputStream) throws Exception {
        PartitionSynchronizeStreamProcessor.processStream(selfContentPartitionSynchronize.getRequestUniqueId(), selfContentPartitionSynchronize.getMasterNodeId(),
                selfContentPartitionSynchronize.getSchemaName(), selfContentPartitionSynchronize.getTableName(), selfContentPartitionSynchronize.getIndexName(), inputStream);
    }

    /**
     * The error path passes only the request id and master node id, so the processor can match the
     * failure to its request.
     */
    private static void handleError(SelfContentPartitionSynchronize selfContentPartitionSynchronize, Exception exception) {
        PartitionSynchronizeStreamProcessor.handleError(selfContentPartitionSynchronize.getRequestUniqueId(), selfContentPartitionSynchronize.getMasterNodeId(), exception);
    }
}
