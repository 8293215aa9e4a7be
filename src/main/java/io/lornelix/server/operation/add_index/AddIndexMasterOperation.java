/*
 * Runs the master side of adding an index across the cluster. `execute` stores an
 * `AddIndexContext` on the request, runs the pre-steps, then runs `performAddIndex` under write
 * protection. That method goes through four phases in order: definition, build, commit and done.
 * Each phase broadcasts a message and waits on a synchronizer in the context, which the
 * `@RequestNetMessageHandler` methods below advance as node replies arrive; `checkRequestError`
 * then turns any recorded problem into `AddIndexException`. On that exception the new index is
 * dropped cluster-wide, except after a re-init or a duplicate index name.
 */
package io.lornelix.server.operation.add_index;

import io.lornelix.KillQueryManager;
import io.lornelix.PauseConstants;
import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.conf.ConfOtherOptions;
import io.lornelix.file.IO;
import io.lornelix.server.Client;
import io.lornelix.server.Request;
import io.lornelix.server.RequestApplyTopology;
import io.lornelix.server.RequestHelper;
import io.lornelix.server.RequestLockHelper;
import io.lornelix.server.events.QueryInfo;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.RequestNetMessageHandler;
import io.lornelix.server.net.message.AddIndexDefinitionErrorResponse;
import io.lornelix.server.net.message.AddIndexDefinitionRequest;
import io.lornelix.server.net.message.AddIndexDefinitionSuccessResponse;
import io.lornelix.server.net.message.AddIndexDoneRequest;
import io.lornelix.server.net.message.AddIndexDoneResponse;
import io.lornelix.server.net.message.AddIndexExecutedInsertsSummary;
import io.lornelix.server.net.message.AddIndexFeedback;
import io.lornelix.server.net.message.AddIndexInsertsExecutionError;
import io.lornelix.server.net.message.AddIndexRequest;
import io.lornelix.server.net.message.AddIndexResponse;
import io.lornelix.server.net.message.CommitIndexRequest;
import io.lornelix.server.net.message.CommitIndexResponse;
import io.lornelix.server.net.utils.ChannelFutureUtils;
import io.lornelix.server.operation.common.FatalError;
import io.lornelix.server.operation.common.KillOperationHelper;
import io.lornelix.server.operation.drop_index.DropIndexMasterOperation;
import io.lornelix.server.operation.index_state.IndexStateMasterOperation;
import io.lornelix.server.operation.synchronize.SynchronizeMasterOperation;
import io.lornelix.tree.SQL;

import java.io.IOException;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AddIndexMasterOperation {

  private static final Logger LOGGER = LogManager.getLogger(AddIndexMasterOperation.class);

  /**
   * The context is attached before any message goes out, so replies can find it through the
   * class-name key. It is removed in the finally block, so a reply that arrives later still bumps
   * the task counter but no longer touches a context.
   */
  public static void execute(Request request) throws Exception {
    AddIndexContext addIndexContext = new AddIndexContext();
    request.setAttribute(AddIndexContext.class.getName(), addIndexContext);

    try {
      preAddIndex(request);
      RequestLockHelper.executeWriteProtected(request,
          () -> performAddIndex(request, addIndexContext),
          false);
    } finally {
      request.removeAttribute(AddIndexContext.class.getName());
    }
  }

  /**
   * Runs outside the write-protected section. A sync happens only when the option is on, the table
   * is external and it already has at least one index. A hidden `COMMIT` of the table is issued
   * when the topology check asks for it.
   */
  private static void preAddIndex(Request request) throws Exception {
    VTable vTable = request.getSql().getVTable();

    boolean needSynchronization = ConfOtherOptions.EXTERNAL_SYNC_INDEX_CONSISTENCY_ENABLE.getBoolean()
        && vTable.isExternal() && vTable.getIndexCount() > 0;
    if (needSynchronization) {
      SynchronizeMasterOperation.execute(request);
    }

    if (RequestApplyTopology.needForceCommit(vTable)) {
      RequestHelper.executeHiddenRequest(request, "COMMIT " + vTable.getQuotedFullName());
    }
  }

  private static void performAddIndex(Request request, AddIndexContext context) throws IOException {
    SQL sql = request.getSql();
    IndexStateMasterOperation.checkIndexes(request, sql.getVTable());

    // An external table with no `Table` attached to the parsed SQL is built by one node instead of
    // all nodes; see `sendAddIndexRequest`.
    boolean singleWorker = sql.getVTable().hasFlag(VTable.Flag.EXTERNAL) && sql.getTable() == null;

    String checkpointFilename = sql.getVTable().getCheckpointFilename(sql.getNameInsert());
    // Captured before any phase runs, because the done phase on the nodes may clear the limited
    // flag; `postAddIndex` compares the two states.
    boolean isLimitedBefore = sql.getVTable().isLimited();
    try {
      // The checkpoint file exists for the whole operation and is deleted in finally on success,
      // rollback or an escaping `IOException` alike.
      IO.touch(checkpointFilename);
      addIndexDefinition(request, context);
      addIndex(request, context, singleWorker);

      commitIndex(request, context);
      addIndexDone(request, context);

      postAddIndex(request, isLimitedBefore);
    } catch (AddIndexException e) {
      handleAddIndexException(request, context, e);
    } finally {
      IO.delete(checkpointFilename);
    }
  }

  private static void addIndexDefinition(Request request, AddIndexContext context)
      throws IOException, AddIndexException {
    // The number of messages actually sent is stored so the context knows how many definition
    // replies make the phase complete.
    int submittedNodes = sendAddIndexDefinitionRequest(request, context);
    context.setSubmittedNodes(submittedNodes);

    request.waitFinished(context.addIndexDefinitionFinishedSynchronizer());
    checkRequestError(request, context);
  }

  private static int sendAddIndexDefinitionRequest(Request request, AddIndexContext context) {
    QueryInfo info = request.getInfos();
    SQL sql = request.getSql();
    AddIndexDefinitionRequest addIndexDefinitionRequest = AddIndexDefinitionRequest.newBuilder()
        .setRequestUniqueId(info.getUniqueId())
        .setUser(sql.getUser())
        .setSessionId(sql.getHiveSessionId())
        .setStatement(request.getStatement())
        .setIndexName(sql.getNameInsert())
        .setBypassPrivileges(request.bypassPrivileges())
        .build();

    // A failed send calls the same `addIndexDefinitionFinished` callback as a reply, so it counts
    // toward the phase's finished total.
    int taskCount = NetworkService.instance().sendToAllNodes(addIndexDefinitionRequest,
        ChannelFutureUtils.doOnError(context::addIndexDefinitionFinished));
    info.addSubmittedTask(taskCount);
    return taskCount;
  }

  /**
   * Two waits happen in a row: first until every node has answered with its submitted-insert
   * counters, then until the executed-insert summaries are in. Errors are checked after each wait,
   * so a failure in the first wait throws before the second one starts.
   */
  private static void addIndex(Request request, AddIndexContext context, boolean singleWorker)
      throws IOException, AddIndexException {
    int submittedNodes = sendAddIndexRequest(request, context, singleWorker);
    context.setSubmittedAddIndex(submittedNodes);

    request.waitFinished(context.addIndexFinishedSynchronizer());
    checkRequestError(request, context);

    request.waitFinished(context.executedInsertsSynchronizer());
    checkRequestError(request, context);
  }

  private static int sendAddIndexRequest(Request request, AddIndexContext context,
      boolean singleWorker) {
    QueryInfo info = request.getInfos();
    SQL sql = request.getSql();

    AddIndexRequest addIndexRequest = AddIndexRequest.newBuilder()
        .setRequestUniqueId(info.getUniqueId())
        .setUser(sql.getUser())
        .setSessionId(sql.getHiveSessionId())
        .setStatement(request.getStatement())
        .setIndexName(sql.getNameInsert())
        .setBypassPrivileges(request.bypassPrivileges())
        .build();

    int taskCount;
    // In single-worker mode the request goes to one random node, and the returned task count is
    // what `addIndex` records as the number of expected replies.
    if (singleWorker) {
      taskCount = NetworkService.instance().sendToOneRandomNode(addIndexRequest,
          ChannelFutureUtils.doOnError(context::addNodeSubmittedInserts));
    } else {
      taskCount = NetworkService.instance().sendToAllNodes(addIndexRequest,
          ChannelFutureUtils.doOnError(context::addNodeSubmittedInserts));
    }
    info.addSubmittedTask(taskCount);
    return taskCount;
  }

  private static void commitIndex(Request request, AddIndexContext context)
      throws IOException, AddIndexException {
    SQL sql = request.getSql();
    Table newIndex = sql.getVTable().getTable(sql.getNameInsert());

    // The commit flag is set on the master's own `Table` object only while the commit replies are
    // awaited, and is reset in finally even if the wait throws. Errors are checked only after the
    // flag is cleared.
    newIndex.setFlag(Table.Flag.TABLE_COMMITING, true);
    try {
      sendCommitIndexRequest(request, context);
      request.waitFinished(context.commitIndexFinishedSynchronizer(), -1L,
          PauseConstants.ADD_INDEX_COMMIT_PAUSE_WHEN_KILLED);
    } finally {
      newIndex.setFlag(Table.Flag.TABLE_COMMITING, false);
    }
    checkRequestError(request, context);
  }

  private static void sendCommitIndexRequest(Request request, AddIndexContext context) {
    QueryInfo info = request.getInfos();
    SQL sql = request.getSql();
    VTable vTable = sql.getVTable();

    // Unlike the earlier phases, no statement is sent. Nodes look the index up by schema, table
    // and index name and reply to the master id carried in the message.
    CommitIndexRequest commitIndexRequest = CommitIndexRequest.newBuilder()
        .setRequestUniqueId(info.getUniqueId())
        .setMasterNodeId(Client.get().getNodeIdentifier())
        .setSchemaName(vTable.getSchema().getName())
        .setTableName(vTable.getName())
        .setIndexName(sql.getNameInsert())
        .build();

    int taskCount = NetworkService.instance().sendToAllNodes(commitIndexRequest,
        ChannelFutureUtils.doOnError(context::commitIndexFinished));
    info.addSubmittedTask(taskCount);
  }

  private static void addIndexDone(Request request, AddIndexContext context)
      throws IOException, AddIndexException {
    // Done phase: nodes persist table metadata; a node's failure to save comes back as an error
    // message on its `AddIndexDoneResponse`.
    sendAddIndexDoneRequest(request, context);
    request.waitFinished(context.addIndexDoneFinishedSynchronizer());
    checkRequestError(request, context);
  }

  private static void sendAddIndexDoneRequest(Request request, AddIndexContext context) {
    QueryInfo info = request.getInfos();
    SQL sql = request.getSql();
    VTable vTable = sql.getVTable();

    AddIndexDoneRequest addIndexDoneRequest = AddIndexDoneRequest.newBuilder()
        .setRequestUniqueId(info.getUniqueId())
        .setMasterNodeId(Client.get().getNodeIdentifier())
        .setSchemaName(vTable.getSchema().getName())
        .setTableName(vTable.getName())
        .setIndexName(sql.getNameInsert())
        .build();

    int taskCount = NetworkService.instance().sendToAllNodes(addIndexDoneRequest,
        ChannelFutureUtils.doOnError(context::addIndexDoneFinished));
    info.addSubmittedTask(taskCount);
  }

  private static void postAddIndex(Request request, boolean isLimitedBefore) throws IOException {
    QueryInfo info = request.getInfos();
    SQL sql = request.getSql();

    // If the table was limited before and no longer is, the done phase turned it into a fact
    // table, and its `default_index` is then dropped without taking write protection again.
    if (isLimitedBefore && !sql.getVTable().isLimited()) {
      DropIndexMasterOperation
          .executeDropIndexWithoutWriteProtected(request, "default_index");
    }

    if (sql.getVTable().isDimensionTable()) {
      info.getAddIndexStatus().setIsDimensionTable();
    }
  }

  /**
   * The checks run in a fixed order: fatal error, then re-init, then request error, then kill. For
   * example, a node reporting an index that is too big sets a fatal error, which is handled by
   * `KillOperationHelper` with an `AddIndexException` factory before the other three checks run.
   */
  private static void checkRequestError(Request request, AddIndexContext context)
      throws AddIndexException, IOException {
    FatalError fatalError = context.fatalError();
    if (null != fatalError) {
      KillOperationHelper
          .killOnFatalError(request, fatalError, AddIndexException::new);
    }

    if (request.isInterruptedByReInit()) {
      throw new AddIndexException("Add-index failed due to re-init interruption");
    }
    if (request.hasError()) {
      throw new AddIndexException("Add-index failed due to error: " + request.getErrorMessage());
    }
    if (request.isKilled()) {
      throw new AddIndexException("Add-index failed, request killed");
    }
  }

  private static void handleAddIndexException(Request request, AddIndexContext context,
      AddIndexException exception)
      throws IOException {
    SQL sql = request.getSql();

    // Rollback is skipped in two cases: after a re-init, and when a node reported that the name
    // already exists, since dropping would then target an index this operation did not create. Any
    // other failure drops the new index by name.
    if (request.isInterruptedByReInit()) {
      LOGGER.error("Add index '{}' on '{}' failed due to re-init; no rollback started",
          sql.getNameInsert(), sql.getVTable().getFullName(), exception);
    } else if (context.isNameAlreadyExists()) {
      LOGGER
          .error("Add index '{}' on '{}' failed due to index name already existing;"
              + " no rollback started",
              sql.getNameInsert(), sql.getVTable().getFullName(), exception);
    } else {
      LOGGER.error("Add index '{}' on '{}' failed;"
              + " rollback to prevent index being inconsistent through the cluster",
          sql.getNameInsert(), sql.getVTable().getFullName(), exception);
      DropIndexMasterOperation.executeDropIndexWithoutWriteProtected(request, sql.getNameInsert());
    }
  }

  @RequestNetMessageHandler
  public static void onAddIndexDefinitionSuccessfulResponse(int nodeId, Request request,
      AddIndexDefinitionSuccessResponse response) {
    // The finished task is counted before the context is updated, so progress totals move even
    // when no context is attached.
    request.getInfos().incrementFinishedTask();
    request.<AddIndexContext>getAttribute(AddIndexContext.class.getName())
        .ifPresent(AddIndexContext::addIndexDefinitionFinished);
  }

  @RequestNetMessageHandler
  public static void onAddIndexDefinitionErrorResponse(int nodeId, Request request,
      AddIndexDefinitionErrorResponse response) {
    // The error is recorded on the request before the phase is advanced, so `checkRequestError`
    // sees `hasError` once the wait ends. The error type lets the context remember a
    // duplicate-name failure for `handleAddIndexException`.
    RequestHelper.handleError(request, response.getErrorMessage(), Level.ERROR);

    request.getInfos().incrementFinishedTask();
    request.<AddIndexContext>getAttribute(AddIndexContext.class.getName())
        .ifPresent(addIndexContext ->
            addIndexContext.addIndexDefinitionFinished(response.getErrorType()));
  }

  @RequestNetMessageHandler
  public static void onAddIndexFeedback(int nodeId, Request request, AddIndexFeedback feedback) {
    // Progress message only: it updates per-node inserted and total line counts and never counts
    // as a finished task or advances any synchronizer. External execution info also marks the
    // query as delegated.
    if (feedback.hasErrorMessage()) {
      RequestHelper.handleError(request, feedback.getErrorMessage(), Level.ERROR);
    }

    QueryInfo info = request.getInfos();
    if (feedback.hasExternalInfo()) {
      info.setDelegate(true);
      info.updateExternalExecution(feedback.getExternalInfo());
    }

    info.updateAddIndexStatus(false, nodeId,
        feedback.getInsertedLines(), feedback.getTotalLines());
  }

  @RequestNetMessageHandler
  public static void onAddIndexResponse(int nodeId, Request request, AddIndexResponse response) {
    // An error reply still counts as a finished task and still passes its submitted-insert
    // counters to the context, so the first wait in `addIndex` can complete.
    if (response.hasErrorMessage()) {
      RequestHelper.handleError(request, response.getErrorMessage(), Level.ERROR);
    }

    request.getInfos().incrementFinishedTask();

    request.<AddIndexContext>getAttribute(AddIndexContext.class.getName()).ifPresent(
        (context) -> context.addNodeSubmittedInserts(response.getSubmittedInsertCountersMap()));
  }

  @RequestNetMessageHandler
  public static void onAddIndexExecutedInsertsSummary(int nodeId, Request request,
      AddIndexExecutedInsertsSummary executedInsertsSummary) {
    // Records one node's executed-insert count, which feeds the second wait in `addIndex`; it does
    // not change the finished-task count.
    request.<AddIndexContext>getAttribute(AddIndexContext.class.getName()).ifPresent(
        (context) -> context
            .addNodeExecutedInserts(nodeId, executedInsertsSummary.getExecutedInsertCount()));
  }

  @RequestNetMessageHandler
  public static void onAddIndexInsertsExecutionError(int nodeId, Request request,
      AddIndexInsertsExecutionError addIndexInsertsExecutionError) {
    RequestHelper.handleError(request, addIndexInsertsExecutionError.getErrorMessage(), Level.ERROR);
    request.<AddIndexContext>getAttribute(AddIndexContext.class.getName()).ifPresent(
        (context) ->
            updateContextOnAddIndexInsertsExecutionError(
                context, nodeId, addIndexInsertsExecutionError)
    );
  }

  private static void updateContextOnAddIndexInsertsExecutionError(AddIndexContext context,
      int nodeId, AddIndexInsertsExecutionError error) {

    // Only an index-too-big error becomes a fatal error that will kill the request; any execution
    // error still marks the node as in error in the context.
    if (error.getIndexTooBig()) {
      context.setFatalError(new FatalError(KillQueryManager.KillReason.INDEX_TOO_BIG,
          error.getErrorMessage()));
    }
    context.addNodeInsertExecutionInError(nodeId);
  }

  @RequestNetMessageHandler
  public static void onCommitIndexResponse(int nodeId, Request request,
      CommitIndexResponse commitIndexResponse) {
    // Commit and done replies work the same way: an optional error is recorded, then the task is
    // counted and the phase synchronizer is advanced.
    if (commitIndexResponse.hasErrorMessage()) {
      RequestHelper.handleError(request, commitIndexResponse.getErrorMessage(), Level.ERROR);
    }
    request.getInfos().incrementFinishedTask();
    request.<AddIndexContext>getAttribute(AddIndexContext.class.getName())
        .ifPresent(AddIndexContext::commitIndexFinished);
  }

  @RequestNetMessageHandler
  public static void onAddIndexDoneResponse(int nodeId, Request request,
      AddIndexDoneResponse addIndexDoneResponse) {
    if (addIndexDoneResponse.hasErrorMessage()) {
      RequestHelper.handleError(request, addIndexDoneResponse.getErrorMessage(), Level.ERROR);
    }
    request.getInfos().incrementFinishedTask();
    request.<AddIndexContext>getAttribute(AddIndexContext.class.getName())
        .ifPresent(AddIndexContext::addIndexDoneFinished);
  }

}
