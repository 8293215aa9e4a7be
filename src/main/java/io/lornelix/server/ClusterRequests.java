/*
 * Holds the SQL of each running request, keyed by master index, request id and node index, plus a
 * separate set of banned keys. Callers store, look up, ban and clear entries by building a fresh
 * key from the same three ints. getRequests gathers one request's SQL across every running node
 * index from Cluster. clearRequest removes either every key with a request id, whatever its master
 * and node, or one exact key.
 */
package io.lornelix.server;

import io.lornelix.tree.SQL;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class ClusterRequests {

  public static final int NB_REQUEST = 1000;
  private final Map<RunningRequest, SQL> requests = new ConcurrentHashMap<>();
  /**
   * Filled only by banRequest and checked apart from requests, so a key can be banned without
   * having any stored SQL.
   */
  private final Set<RunningRequest> bannedRequests = new HashSet<>();

  /**
   * Loops over node indexes 0 to running count minus one; indexes with no SQL are skipped, so the
   * list can be shorter and does not show which node each entry came from.
   */
  public List<SQL> getRequests(int iMaster, int uniqueId) {
    List<SQL> sqls = new ArrayList<>();
    for (int i = 0; i < Cluster.getInstance().getNodes().getRunningNodeCount(); i++) {
      final RunningRequest r = new RunningRequest(iMaster, uniqueId, i);
      SQL sql = requests.get(r);
      if (sql != null) {
        sqls.add(sql);
      }
    }
    return sqls;
  }

  public int getProcessingRequest() {
    return requests.size();
  }

  public int getBannedRequest() {
    return bannedRequests.size();
  }

  public SQL getRequest(int iMaster, int uniqueId, int iNode) {
    RunningRequest r = new RunningRequest(iMaster, uniqueId, iNode);
    return requests.get(r);
  }

  public void setRequest(int iMaster, int uniqueId, int iNode, SQL sql) {
    RunningRequest r = new RunningRequest(iMaster, uniqueId, iNode);
    requests.put(r, sql);
  }

  public boolean isBannedRequest(int iMaster, int uniqueId, int iNode) {
    RunningRequest r = new RunningRequest(iMaster, uniqueId, iNode);
    return bannedRequests.contains(r);
  }

  public void banRequest(int iMaster, int uniqueId, int iNode) {
    RunningRequest r = new RunningRequest(iMaster, uniqueId, iNode);
    bannedRequests.add(r);
  }

  public void clearRequest(int uniqueId) {
    // Matching keys are collected into a list first, then removed one by one.
    final List<RunningRequest> list = requests.keySet().stream().filter(rr -> rr.getRequestId() == uniqueId).collect(Collectors.toList());
    list.forEach(requests::remove);
    // Bans for the request are dropped by the same request-id test.
    bannedRequests.removeIf(rr -> rr.getRequestId() == uniqueId);

  }

  public void clearRequest(int master, int uniqueId, int inode) {
    RunningRequest r = new RunningRequest(master, uniqueId, inode);
    requests.remove(r);
    bannedRequests.remove(r);
  }

  /**
   * Lookup key; equals and hashCode use all three ints, so a new instance built from the same
   * numbers finds an existing entry.
   */
  private static class RunningRequest {

    private final int masterId;
    private final int requestId;
    private final int nodeId;

    public RunningRequest(int masterId, int requestId, int nodeId) {
      this.masterId = masterId;
      this.requestId = requestId;
      this.nodeId = nodeId;
    }

    public int getMasterId() {
      return masterId;
    }

    public int getRequestId() {
      return requestId;
    }

    public int getNodeId() {
      return nodeId;
    }

    @Override
    public String toString() {
      return "UniqueId=" + requestId + ", master=" + masterId + " node=" + nodeId;
    }

    @Override
    public int hashCode() {
      // Example for (1, 2, 3): 3, then 37*3+1 = 112, then 37*112+2 = 4146, then 37*4146+3 =
      // 153405.
      int hash = 3;
      hash = 37 * hash + masterId;
      hash = 37 * hash + requestId;
      hash = 37 * hash + nodeId;
      return hash;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (obj == null) {
        return false;
      }
      if (getClass() != obj.getClass()) {
        return false;
      }
      final RunningRequest other = (RunningRequest) obj;
      if (this.masterId != other.masterId) {
        return false;
      }
      if (this.requestId != other.requestId) {
        return false;
      }
      if (this.nodeId != other.nodeId) {
        return false;
      }
      return true;
    }

  }

}
