/*
 * Handles a load request with inline data by building a LoadStreamProcessor from the request's
 * fields and having InputStreamService run its processStream over the raw bytes on a worker
 * thread, with failures sent to its handleError.
 */
package io.lornelix.server.net.stream.input;

import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.SelfContentLoad;
import io.lornelix.server.operation.load.LoadStreamProcessor;

public class SelfContentLoadHandler {
    @NetMessageHandler
    public static void handleTypedMessage(int nodeId, SelfContentLoad selfContentLoad) {
        LoadStreamProcessor loadStreamProcessor = new LoadStreamProcessor(selfContentLoad.getRequestUniqueId(), selfContentLoad.getPath(), selfContentLoad.getMasterNodeId(), selfContentLoad.getSchemaName(), selfContentLoad.getTableName(), selfContentLoad.getIndexNamesMap());
        InputStreamService.instance().startDataStreamReader(loadStreamProcessor::processStream, loadStreamProcessor::handleError, selfContentLoad.getRawData().newInput());
    }
}
