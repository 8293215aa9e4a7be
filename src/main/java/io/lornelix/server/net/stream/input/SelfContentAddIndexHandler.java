/*
 * Handles an add-index request whose data arrives inline. Its raw bytes are read as an in-memory
 * stream on an InputStreamService worker thread and passed, together with the request's id, master
 * node and schema, table and index names, to AddIndexStreamProcessor. Failures in processing or in
 * closing go to AddIndexStreamProcessor.handleError with the request id and master node id.
 */
package io.lornelix.server.net.stream.input;

import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.SelfContentAddIndex;
import io.lornelix.server.operation.add_index.AddIndexStreamProcessor;

import java.io.InputStream;

public class SelfContentAddIndexHandler {
    @NetMessageHandler
    public static void handleTypedMessage(int nodeId, SelfContentAddIndex selfContentAddIndex) {
        InputStreamService.instance().startDataStreamReader(inputStream -> processStream(selfContentAddIndex, inputStream), exception -> handleError(selfContentAddIndex, exception), selfContentAddIndex.getRawData().newInput());
    }

    private static void processStream(SelfContentAddIndex selfContentAddIndex, InputStream inputStream) throws Exception {
        AddIndexStreamProcessor.processStream(selfContentAddIndex.getRequestUniqueId(), selfContentAddIndex.getMasterNodeId(), selfContentAddIndex.getSchemaName(), selfContentAddIndex.getTableName(), selfContentAddIndex.getIndexName(), inputStream);
    }

    private static void handleError(SelfContentAddIndex selfContentAddIndex, Exception exception) {
        AddIndexStreamProcessor.handleError(selfContentAddIndex.getRequestUniqueId(), selfContentAddIndex.getMasterNodeId(), exception);
    }
}
