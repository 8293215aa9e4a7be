/*
 * Feeds a merged select result that travels inside the message to the master-side select logic.
 * handleTypedMessage opens the raw payload as a stream and registers it with InputStreamService.
 * processStream then forwards the sending node id, request id and sub-request id with the stream
 * to SelectMasterOperation.processSelectMergeResult, and handleError only logs.
 */
package io.lornelix.server.net.stream.input;

import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.SelfContentSelectMergeResult;
import io.lornelix.server.operation.select.SelectMasterOperation;

import java.io.InputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SelfContentSelectMergeResultHandler {
    private static final Logger LOGGER = LogManager.getLogger(SelfContentSelectMergeResultHandler.class);

    /**
     * nodeId is captured here because the merge processing needs to know which node produced the
     * result.
     */
    @NetMessageHandler
    public static void handleTypedMessage(int nodeId,
                                          SelfContentSelectMergeResult selfContentSelectMergeResult) {
        InputStreamService
                .instance()
                .startDataStreamReader(
                        inputStream -> processStream(nodeId, selfContentSelectMergeResult, inputStream),
                        exception -> handleError(selfContentSelectMergeResult, exception), selfContentSelectMergeResult.getRawData().newInput());
    }

    /**
     * The request id and sub-request id together identify which part of a larger select this
     * stream answers.
     */
    private static void processStream(int nodeId,
                                      SelfContentSelectMergeResult selfContentSelectMergeResult, InputStream inputStream) throws Exception{
        SelectMasterOperation.processSelectMergeResult(nodeId, selfContentSelectMergeResult.getRequestUniqueId(),
                selfContentSelectMergeResult.getSubRequestId(), inputStream);
    }

    /**
     * The log text is the same one the plain select-result handlers use, so log lines alone do not
     * tell the two paths apart.
     */
    private static void handleError(SelfContentSelectMergeResult selfContentSelectMergeResult, Exception exception) {
        LOGGER.warn("Error while processing select result for request: {}", selfContentSelectMergeResult.getRequestUniqueId(), exception);
    }
}
