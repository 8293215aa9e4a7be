/*
 * Master side of COMPACT: under the request's write protection it checks the table's indexes,
 * broadcasts a CompactRequest to every node, and blocks until the request is finished. Each node's
 * success or error response finishes that node's part through RequestIdentifier, with errors
 * copied onto the request first; a failed send instead marks the whole request as errored and
 * finishes it.
 */
package io.lornelix.server.operation.compact;

import io.lornelix.VTable;
import io.lornelix.server.Request;
import io.lornelix.server.RequestHelper;
import io.lornelix.server.RequestIdentifier;
import io.lornelix.server.RequestLockHelper;
import io.lornelix.server.events.QueryInfo;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.RequestNetMessageHandler;
import io.lornelix.server.net.message.CompactErrorResponse;
import io.lornelix.server.net.message.CompactRequest;
import io.lornelix.server.net.message.CompactSuccessfulResponse;
import io.lornelix.server.net.utils.ChannelFutureUtils;
import io.lornelix.server.operation.index_state.IndexStateMasterOperation;

import java.io.IOException;

public class CompactMasterOperation {

    public static void execute(Request compact) throws Exception {
        // Rejected before taking the write protection, since every later step reads the table.
        if (compact.getSql().getVTable() == null) {
            throw new IOException("Table to compact not available");
        }
        RequestLockHelper.executeWriteProtected(compact, () -> performCompact(compact), false);
    }

    private static void performCompact(Request compact) throws IOException {
        QueryInfo info = compact.getInfos();
        VTable vTable = compact.getSql().getVTable();

        // Check that indices are up to date
        IndexStateMasterOperation.checkIndexes(compact, vTable);

        CompactRequest compactRequest = CompactRequest
            .newBuilder()
            .setRequestUniqueId(info.getUniqueId())
            .setSchemaName(vTable.getSchema().getName())
            .setVTableName(vTable.getName())
            .build();

        // The returned count is registered on the query info before waitFinished is called.
        int taskCount = NetworkService.instance().sendToAllNodes(compactRequest, ChannelFutureUtils.doOnError(() -> onSendError(compact)));
        info.addSubmittedTask(taskCount);
        compact.waitFinished();
    }

    @RequestNetMessageHandler
    public static void onCompactSuccessfulResponse(int networkId, Request compact, CompactSuccessfulResponse response) {
        RequestIdentifier.finish(compact, networkId);
    }

    @RequestNetMessageHandler
    public static void onCompactErrorResponse(int networkId, Request compact, CompactErrorResponse response) {
        // Recorded before finishing that node's part, so the error is already set by the time the
        // request can complete.
        RequestHelper.setErrorFromNode(compact, response.getErrorMessage(), networkId);
        RequestIdentifier.finish(compact, networkId);
    }

    private static void onSendError(Request compact) {
        compact.setError("Cannot send COMPACT request to node-server");
        compact.finish();
    }

}
