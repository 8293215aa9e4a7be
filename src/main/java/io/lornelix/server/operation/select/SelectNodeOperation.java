/*
 * Runs a SELECT that a master node sends to this node. The handler moves the work onto the node's
 * pool, where the statement is parsed with the request's indexes, user and session. It then starts
 * one query for the main statement and one for each root sub-query. Sub-request id 0 is the main
 * query, and ids 1 to n are the root sub-queries. When a part ends early, the master gets a
 * SelectFinishResponse with zero lines for it.
 */
package io.lornelix.server.operation.select;

import io.lornelix.Table;
import io.lornelix.server.Client;
import io.lornelix.server.Cluster;
import io.lornelix.server.ClusterRequests;
import io.lornelix.server.NodeServer;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.SelectFinishResponse;
import io.lornelix.server.net.message.SelectRequest;
import io.lornelix.server.query.Queries;
import io.lornelix.server.query.QueryCommon;
import io.lornelix.tree.SQL;
import io.lornelix.tree.parsers.ParserUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SelectNodeOperation {

  private static final Logger LOGGER = LogManager.getLogger(SelectNodeOperation.class);

  @NetMessageHandler
  public static void executeSelect(int masterId, SelectRequest selectRequest) {
    // The network handler only queues the work; parsing and query startup run on a pool thread.
    NodeServer.executeOnPool(() -> doExecuteSelect(masterId, selectRequest));
  }

  private static void doExecuteSelect(int masterNodeId, SelectRequest selectRequest) {
    SQL sql = null;
    try {
      long start = System.nanoTime();

      int uniqueId = selectRequest.getRequestUniqueId();

      sql = SQL.create(
          selectRequest.getStatement()
          , selectRequest.getIndexesList()
          , false
          , selectRequest.getUser()
          , false
          , selectRequest.getSessionId()
          , null
      );

      // A parse error ends the whole request and only sub-request 0 is reported, since nothing has
      // been registered or started yet.
      if (sql.getError() != null) {
        sendSelectFinish(masterNodeId, selectRequest, 0, sql.getError());
        return;
      }

      // A cluster critical error is reported the same way, before any query is registered or
      // started.
      String criticalError = Cluster.getInstance().getStatus().getCriticalError();
      if (criticalError != null) {
        sendSelectFinish(masterNodeId, selectRequest, 0, criticalError);
        return;
      }

      if (LOGGER.isInfoEnabled()) {
        String statement = selectRequest.getStatement();
        LOGGER.info("[{}] Executing select with {} sub requests, statement={}",
            uniqueId, sql.getRootSubQueriesCount(),
            statement.length() > 30 ? statement.substring(0, 30) : statement);
      }

      doExecuteSelect(masterNodeId, selectRequest, sql);

      if (LOGGER.isInfoEnabled()) {
        Table table = sql.getTable();
        // Elapsed nanoseconds divided by 1e6 give milliseconds, e.g. 2,500,000 ns logs as 2.5. The
        // partition count is the number of indexes of the main table, or 0 when there is no table.
        LOGGER.info("[{}] Ending select in {} on {} partitions.", uniqueId, (float) (System.nanoTime() - start) / 1e6f, table != null ? table.getIndexes().length : 0);
      }

    } catch (Exception e) {
      // Failures here are logged and reported to the master, with the error, as finished for the
      // main query and every root sub-query, since the master waits for each of them.
      LOGGER.error("NodeServer SELECT error.", e);
      // When SQL.create itself threw, sql is null and only sub-request 0 is reported. With 3 root
      // sub-queries, the loop sends 4 responses with ids 0 to 3.
      int subRequestCount = null == sql ? 0 : sql.getRootSubQueriesCount();
      try {
        for (int n = 0; n <= subRequestCount; n++) {
          sendSelectFinish(masterNodeId, selectRequest, n, e.toString());
        }
      } catch (Exception sendError) {
        LOGGER.error("NodeServer SELECT error response could not be sent.", sendError);
      }
    }
  }

  private static void doExecuteSelect(int masterNodeId, SelectRequest selectRequest, SQL sql) {
    int uniqueId = selectRequest.getRequestUniqueId();

    int nodeIdentifier = Client.get().getNodeIdentifier();

    if (sql.getRootSubQueriesCount() > 0) {
      ClusterRequests clusterRequests = Cluster.getInstance().getRequestManager();
      // Registration happens only when there are root sub-queries, and before any of them is
      // started.
      clusterRequests.setRequest(masterNodeId, uniqueId, nodeIdentifier, sql);
      boolean canBeOnOneNode = ParserUtils.canSendSelectOnOneNode(sql, false);
      for (int n = 0; n < sql.getRootSubQueriesCount(); n++) {
        SQL rootSubQuery = sql.getRootSubQuery(n);
        if (rootSubQuery.getTable() != null) {
          rootSubQuery.getTable().touch();
        }
        boolean iAmMasterNode = masterNodeId == Client.get().getNodeIdentifier();
        // A root sub-query that could run on one node, inside a statement that cannot, is started
        // here only when this node is the master. Otherwise the master is told at once that
        // sub-request n + 1 finished with no lines.
        if (!canBeOnOneNode && ParserUtils.canSendSelectOnOneNode(rootSubQuery, false) && !iAmMasterNode) {
          sendSelectFinish(masterNodeId, selectRequest, n + 1, sql.getError());
        } else {
          // Sub-query n runs under sub-request id n + 1, which leaves 0 for the main query started
          // last.
          QueryCommon query = Queries.createQuery(rootSubQuery, uniqueId, n + 1, masterNodeId);
          Queries.startQuery(query);
        }
      }
    }

    if (sql.getTable() != null) {
      sql.getTable().touch();
    }

    QueryCommon query = Queries.createQuery(sql, uniqueId, 0, masterNodeId);
    Queries.startQuery(query);
  }

  /**
   * Reports zero sent lines for one sub-request to the given master node; a null error is sent as
   * an empty string.
   */
  private static void sendSelectFinish(int masterId, SelectRequest selectRequest, int subRequestId, String errorMessage) {
    SelectFinishResponse selectFinishResponse = SelectFinishResponse.newBuilder()
        .setRequestUniqueId(selectRequest.getRequestUniqueId())
        .setSubRequestId(subRequestId)
        .setSentLineCount(0)
        .setErrorMessage(null == errorMessage ? "" : errorMessage)
        .build();
    NetworkService.instance().sendToNode(masterId, selectFinishResponse);
  }
}
