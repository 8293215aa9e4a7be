package io.lornelix.server.operation.rollback;

import io.lornelix.VTable;
import io.lornelix.server.Request;
import io.lornelix.server.RequestHelper;
import io.lornelix.server.RequestIdentifier;
import io.lornelix.server.RequestLockHelper;
import io.lornelix.server.SelectCacheHelper;
import io.lornelix.server.events.QueryInfo;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.RequestNetMessageHandler;
import io.lornelix.server.net.message.RollbackErrorResponse;
import io.lornelix.server.net.message.RollbackRequest;
import io.lornelix.server.net.message.RollbackSuccessfulResponse;
import io.lornelix.server.net.utils.ChannelFutureUtils;
import io.lornelix.server.operation.index_state.IndexStateMasterOperation;
import io.lornelix.tree.SQL;

import java.io.IOException;

/**
 * <p>
 *     Master operation executed to rollback last update.
 * </p>
 *
 */
public class RollbackMasterOperation {

  public static void execute(Request request) throws Exception {
    // A statement without a resolved table is rejected before any lock is taken or any request is
    // sent.
    if (request.getSql().getVTable() == null) {
      throw new IOException("Table to rollback not available");
    }

    RequestLockHelper.executeWriteProtected(request,
      () -> performRollback(request), false);

    // The last update is rolledback, so the cache for the corresponding table must be invalidated.
    SelectCacheHelper.instance().invalidateCache(request);
  }

  private static void performRollback(final Request request) throws IOException {
    QueryInfo info = request.getInfos();
    SQL sql = request.getSql();
    VTable vTable = sql.getVTable();

    // Before performing a LOCK on the VTable, we must ensure there is no ongoing index state operation.
    IndexStateMasterOperation.checkIndexes(request, vTable);

    RollbackRequest rollbackRequest = RollbackRequest.newBuilder()
      .setRequestUniqueId(info.getUniqueId())
      .setSchemaName(vTable.getSchema().getName())
      .setVTableName(vTable.getName())
      .build();

    // We will receive as much responses as we sent requests to the other nodes.
    int taskCount = NetworkService.instance().sendToAllNodes(rollbackRequest,
            ChannelFutureUtils.doOnError(() -> onSendError(request)));

    // The number of expected node responses is registered before waiting, so that waitFinished
    // counts one finish per node.
    info.addSubmittedTask(taskCount);

    request.waitFinished();
  }

  @RequestNetMessageHandler
  public static void onRollbackSuccessfulResponse(int nodeId, Request request, RollbackSuccessfulResponse response) {
    RequestIdentifier.finish(request, nodeId);
  }

  @RequestNetMessageHandler
  public static void onRollbackErrorResponse(int nodeId, Request request, RollbackErrorResponse response) {
    RequestHelper.setErrorFromNode(request, response.getErrorMessage(), nodeId);
    // An error response still finishes this node's task, so the wait ends on failure too. The
    // error is recorded first so that it is set when the wait returns.
    RequestIdentifier.finish(request, nodeId);
  }

  private static void onSendError(Request request) {
    // A send failure finishes the whole request rather than a single node's task.
    request.setError("Cannot send ROLLBACK request to node-server");
    request.finish();
  }
}
