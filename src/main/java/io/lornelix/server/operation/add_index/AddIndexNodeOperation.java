/*
 * Runs the node side of the add-index protocol; each `@NetMessageHandler` method hands its work to
 * the `NodeServer` pool and answers the master node. The definition and build phases rebuild the
 * SQL from the statement text, then refuse it on a parse error or a cluster critical error.
 * Definition replies with success or a typed error. Build starts a local `ADD_INDEX` query and
 * sends a reply here only on failure. Commit submits a `CommitIndexUserExecutor` on one core. Done
 * updates and saves table metadata unless the request was killed, then replies.
 */
package io.lornelix.server.operation.add_index;

import io.lornelix.KillQueryManager;
import io.lornelix.Schemas;
import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.exception.IndexAlreadyExistException;
import io.lornelix.server.Cluster;
import io.lornelix.server.NodeServer;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.AddIndexDefinitionErrorResponse;
import io.lornelix.server.net.message.AddIndexDefinitionRequest;
import io.lornelix.server.net.message.AddIndexDefinitionSuccessResponse;
import io.lornelix.server.net.message.AddIndexDoneRequest;
import io.lornelix.server.net.message.AddIndexDoneResponse;
import io.lornelix.server.net.message.AddIndexRequest;
import io.lornelix.server.net.message.AddIndexResponse;
import io.lornelix.server.net.message.CommitIndexRequest;
import io.lornelix.server.query.Queries;
import io.lornelix.server.query.QueryCommon;
import io.lornelix.tree.SQL;

import java.io.IOException;
import java.util.Collections;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AddIndexNodeOperation {

  private static final Logger LOGGER = LogManager.getLogger(AddIndexNodeOperation.class);

  @NetMessageHandler
  public static void executeAddIndexDefinition(int masterNodeId,
      AddIndexDefinitionRequest addIndexDefinition) {
    NodeServer.executeOnPool(() -> {
      processAddIndexDefinition(masterNodeId, addIndexDefinition.getRequestUniqueId(),
          addIndexDefinition.getStatement(), addIndexDefinition.getIndexName(),
          addIndexDefinition.getUser(), addIndexDefinition.getBypassPrivileges(), addIndexDefinition.getSessionId());
    });
  }

  private static void processAddIndexDefinition(int masterNodeId, int requestId, String statement,
      String indexName, String user, boolean bypassPrivileges, String sessionId) {
    // The statement is re-parsed on this node with the index name as the insert-name list, so
    // parse-time checks such as a duplicate index name run locally.
    SQL sql = SQL
        .create(statement, Collections.singletonList(indexName), false, user, bypassPrivileges, sessionId);

    if (sql.getError() != null) {
      sendAddIndexDefinitionError(masterNodeId, requestId, sql.getError(), sql.getException());
      return;
    }

    String criticalError = Cluster.getInstance().getStatus().getCriticalError();
    if (criticalError != null) {
      sendAddIndexDefinitionError(masterNodeId, requestId, criticalError, null);
      return;
    }

    // The table is touched only when the parsed SQL carries one; the definition phase makes no
    // other changes.
    if (sql.getTable() != null) {
      sql.getTable().touch();
    }

    sendAddIndexDefinitionSuccessful(masterNodeId, requestId);
  }

  private static void sendAddIndexDefinitionError(int masterNodeId, int requestId,
      String errorMessage, Exception exception) {
    // Only an `IndexAlreadyExistException` maps to `NAME_ALREADY_EXISTS`. The critical-error path
    // passes a null exception and therefore reports `UNKNOWN_ERROR`; the master skips rollback
    // only for the first type.
    AddIndexDefinitionErrorResponse.ErrorType errorType =
        (exception instanceof IndexAlreadyExistException)
            ? AddIndexDefinitionErrorResponse.ErrorType.NAME_ALREADY_EXISTS
            : AddIndexDefinitionErrorResponse.ErrorType.UNKNOWN_ERROR;

    AddIndexDefinitionErrorResponse response = AddIndexDefinitionErrorResponse.newBuilder()
        .setRequestUniqueId(requestId)
        .setErrorType(errorType)
        .setErrorMessage(errorMessage)
        .build();

    NetworkService.instance().sendToNode(masterNodeId, response);
  }

  private static void sendAddIndexDefinitionSuccessful(int masterNodeId, int requestId) {
    AddIndexDefinitionSuccessResponse response = AddIndexDefinitionSuccessResponse.newBuilder()
        .setRequestUniqueId(requestId)
        .build();
    NetworkService.instance().sendToNode(masterNodeId, response);
  }

  @NetMessageHandler
  public static void executeAddIndex(int masterNodeId, AddIndexRequest addIndex) {
    NodeServer.executeOnPool(() -> {
      processAddIndex(masterNodeId, addIndex);
    });
  }

  private static void processAddIndex(int masterNodeId, AddIndexRequest addIndex) {
    int requestId = addIndex.getRequestUniqueId();
    SQL sql = SQL.create(
        addIndex.getStatement(),
        Collections.singletonList(addIndex.getIndexName()),
        false,
        addIndex.getUser(),
        addIndex.getBypassPrivileges(),
        addIndex.getSessionId(),
        SQL.Operation.ADD_INDEX);

    if (sql.getError() != null) {
      sendAddIndexError(masterNodeId, requestId, sql.getError());
      return;
    }

    String criticalError = Cluster.getInstance().getStatus().getCriticalError();
    if (criticalError != null) {
      sendAddIndexError(masterNodeId, requestId, criticalError);
      return;
    }

    // On success this method returns after starting the query without sending an
    // `AddIndexResponse`.
    QueryCommon query = Queries.createQuery(sql, requestId, 0, masterNodeId);
    Queries.startQuery(query);
  }

  private static void sendAddIndexError(int masterNodeId, int requestId, String errorMessage) {
    AddIndexResponse response = AddIndexResponse.newBuilder()
        .setRequestUniqueId(requestId)
        .setErrorMessage(errorMessage)
        .build();

    NetworkService.instance().sendToNode(masterNodeId, response);
  }

  //
  // Commit phase
  //

  @NetMessageHandler
  public static void executeCommitIndex(int nodeId, CommitIndexRequest request) {
    // Replies for the commit go to the master id carried in the request, not to the sender id
    // parameter.
    NodeServer.executeOnPool(() -> {
      int requestId = request.getRequestUniqueId();
      int masterNodeId = request.getMasterNodeId();
      VTable vTable = Schemas.getVTable(request.getSchemaName(), request.getTableName());
      Table table = vTable.getTable(request.getIndexName());

      Queries.submitOnOneCore(new CommitIndexUserExecutor(requestId, masterNodeId, table));
    });
  }

  @NetMessageHandler
  public static void executeAddIndexDone(int nodeId, AddIndexDoneRequest request) {
    NodeServer.executeOnPool(() -> {
      int requestId = request.getRequestUniqueId();
      int masterNodeId = request.getMasterNodeId();
      VTable vTable = Schemas.getVTable(request.getSchemaName(), request.getTableName());
      Table table = vTable.getTable(request.getIndexName());

      // The work is submitted to the pool a second time from inside a pool task; lookup and
      // metadata saving run in separate tasks.
      NodeServer.executeOnPool(() -> {
        executeAddIndexDone(requestId, masterNodeId, vTable, table);
      });
    });
  }

  private static void executeAddIndexDone(int requestId, int masterNodeId, VTable vTable,
      Table table) {
    String errorMessage = null;
    // A killed request skips the metadata change but still replies with no error, so the master's
    // done-phase wait still counts this node.
    if (!KillQueryManager.getInstance().isKilled(requestId)) {
      try {
        if (vTable.isLimited() && !table.hasJoin()) {
          // A limited table becomes a fact table once an index without join is added.
          vTable.setLimitedTable(false);
          LOGGER.info("The limited table '{}' becomes a fact table.", vTable.getFullName());
        }
        // Metadata is saved whether or not the limited flag changed.
        vTable.saveMetadata();
      } catch (IOException e) {
        LOGGER.error("Unable to save vTable: '{}' for new added index: '{}'", vTable.getFullName(),
            table.getName(), e);
        // For example, an `IOException` with message `x` is reported to the master as
        // `IOException: x`.
        errorMessage  = e.getClass().getSimpleName() + ": " + e.getMessage();
      }
    }
    sendAddIndexDoneResponse(requestId, masterNodeId, errorMessage);
  }

  private static void sendAddIndexDoneResponse(int requestId, int masterNodeId,
      String errorMessage) {
    AddIndexDoneResponse.Builder builder = AddIndexDoneResponse.newBuilder()
        .setRequestUniqueId(requestId);
    // The error field is set only when saving failed; the master checks `hasErrorMessage` to
    // decide whether to record an error.
    if (null != errorMessage) {
      builder.setErrorMessage(errorMessage);
    }
    NetworkService.instance().sendToNode(masterNodeId, builder.build());
  }
}
