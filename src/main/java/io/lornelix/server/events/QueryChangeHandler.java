package io.lornelix.server.events;

import io.lornelix.server.Cluster;
import io.lornelix.server.operation.query_property.UpdateQueryPropertyMasterOperation;

/**
 * Forwards changes to query properties to the master through UpdateQueryPropertyMasterOperation.
 * The instance method sends only when more than one node is running, the query is visible and not
 * history, the property and value are both non-null, and the query has no master node. The static
 * overload sends without any of these checks.
 */
public class QueryChangeHandler {
  private QueryChangeHandler() {
  }

  private static class QueryChangeHandlerHolder {
    public static final QueryChangeHandler INSTANCE = new QueryChangeHandler();
  }

  public static void sendQueryPropertyChange(int queryIdentifier, int subQueryIdentifier, QueryProperty property, Object value) {
    UpdateQueryPropertyMasterOperation.execute(queryIdentifier, subQueryIdentifier, property, value);
  }

  public void sendQueryPropertyChange(QueryInfo query, QueryProperty property, Object value) {
    if (!shouldPublish(query)) {
      return;
    }

    if (property == null || value == null) {
      return;
    }

    if (!query.getMasterNode().isPresent()) {
      // The update is sent only when the query has no master node recorded. It carries the query's
      // unique id and sub id.
      UpdateQueryPropertyMasterOperation.execute(query.getUniqueId(), query.getSubId(), property, value);
    }
  }

  public static QueryChangeHandler getInstance() {
    return QueryChangeHandlerHolder.INSTANCE;
  }

  public static boolean needSync() {
    // A cluster with exactly one running node has no other node to keep in sync.
    if (Cluster.getInstance().getNodes().getRunningNodeCount() == 1) {
      // Do not bother publishing anything in mono node cluster.
      return false;
    }
    return true;
  }

  private static boolean shouldPublish(QueryInfo queryInfo) {
    if (!needSync()) {
      return false;
    }

    if (queryInfo == null) {
      return false;
    }

    if (queryInfo.isHidden()) {
      return false;
    }

    if (queryInfo.isHistory()) {
      return false;
    }

    return true;
  }
}
