/*
 * Serves node information to the monitoring UI as JSON: the list of running node addresses, and a
 * status document combining per-node state with whether the cluster is restarting and whether this
 * host is primary. Per-node entries come from NodeStatusMasterOperation and are rendered by a
 * static helper that turns state and role into localized captions, flags errors and marks a status
 * as outdated when its last update is older than a configured delay.
 */
package io.lornelix.monitor.services;

import io.lornelix.clustering.api.node.NodeStateName;
import io.lornelix.conf.ConfNetworkOptions;
import io.lornelix.i18n.I18n;
import io.lornelix.monitor.WebUtils;
import io.lornelix.server.Cluster;
import io.lornelix.server.operation.node_status.NodeStatusInfo;
import io.lornelix.server.operation.node_status.NodeStatusMasterOperation;

import java.io.StringWriter;

import javax.json.Json;
import javax.json.stream.JsonGenerator;

import org.apache.commons.lang3.StringUtils;

public class NodesService {

  /**
   * Writes "nodesDown" and "nodesUp" arrays; only the running node list is read, and null
   * addresses are skipped.
   */
  public String getNodes() {
    StringWriter sw = new StringWriter();

    try (JsonGenerator builder = Json.createGenerator(sw)) {
      builder.writeStartObject().writeStartArray("nodesDown");

      builder.writeEnd().writeStartArray("nodesUp");
      for (String s : Cluster.getInstance().getNodes().getRunningNodes()) {
        if (s == null) {
          continue;
        }
        builder.write(s);
      }
      builder.writeEnd().writeEnd();
      builder.close();
      sw.flush();
      return sw.getBuffer().toString();
    } catch (Exception exc) {
      return WebUtils.generateError(exc);
    }
  }

  /**
   * Nodes are written first, then the restarting and primary flags, all inside a single top-level
   * object.
   */
  public Object getStatus()  {
    StringWriter sw = new StringWriter();
    try (JsonGenerator builder = Json.createGenerator(sw)) {
      builder.writeStartObject();
      writeNodesStatus(builder);
      builder.write("restarting", Cluster.getInstance().getStatus().isRestarting());
      builder.write("primary", Cluster.getInstance().getHost().isPrimaryMaster());
      builder.writeEnd();
      builder.flush();
      builder.close();
      sw.flush();
      return sw.getBuffer().toString();
    } catch (Exception exc) {
      return WebUtils.generateError(exc);
    }
  }

  /**
   * Writes a "nodes" array into a generator the caller has already opened an object in; it opens
   * no object of its own.
   */
  public void writeNodesStatus(JsonGenerator builder) {
    builder.writeStartArray("nodes");
    NodeStatusMasterOperation.retrieveNodesStatus().forEach(nodeStatus -> writeNodeStatus(builder, nodeStatus));
    builder.writeEnd();
  }

  /**
   * Static so other JSON writers can reuse it; each call writes one complete object with a fixed
   * set of keys.
   */
  public static void writeNodeStatus(JsonGenerator builder, NodeStatusInfo nodeStatus) {
    builder.writeStartObject();
    builder.write("node", nodeStatus.nodeAddress());
    builder.write("node-id", nodeStatus.nodeId());
    builder.write("state", nodeStatus.nodeState().name());
    builder.write("state-message", buildStateMessage(nodeStatus));
    builder.write("role", buildRole(nodeStatus));
    builder.write("serving", nodeStatus.isServing());
    builder.write("attached", nodeStatus.isAttached());
    builder.write("current-progress", nodeStatus.currentProgression());
    builder.write("total-progress", nodeStatus.totalProgression());
    builder.write("error", isOnError(nodeStatus));
    builder.write("error-message", nodeStatus.errorMessage());
    builder.write("primary", nodeStatus.isPrimary());
    builder.write("outdated-status", isStatusOutdated(nodeStatus));
    builder.writeEnd();
  }

  /**
   * The caption key is built from the state enum name, so every NodeStateName value needs a
   * matching "node-status.state-message." entry.
   */
  private static String buildStateMessage(NodeStatusInfo nodeStatus) {
    String key = "node-status.state-message." + nodeStatus.nodeState().name();
    return I18n.getCaption(key);
  }

  /**
   * Checks are ordered: an uninitialized node is reported as such even if it is also primary, and
   * any other node is a secondary whose caption takes the node id.
   */
  private static String buildRole(NodeStatusInfo nodeStatus) {
    if (!nodeStatus.isInitialized()) {
      return I18n.getCaption("node-status.role.not-initialized");
    }

    if (nodeStatus.isPrimary()) {
      return I18n.getCaption("node-status.role.primary");
    }

    return I18n.getCaption("node-status.role.secondary", nodeStatus.nodeId());
  }

  /**
   * True for the ERROR state, or for any state with a non-empty error message.
   */
  private static boolean isOnError(NodeStatusInfo nodeStatus) {
    return NodeStateName.ERROR == nodeStatus.nodeState() || StringUtils
        .isNotEmpty(nodeStatus.errorMessage());
  }

  /**
   * Compares the age of the last update with the configured delay: with a 5000 ms delay, a status
   * updated 5000 ms ago is still current and one updated 5001 ms ago is outdated.
   */
  private static boolean isStatusOutdated(NodeStatusInfo nodeStatus) {
    long statusAgeMillis = System.currentTimeMillis() - nodeStatus.lastUpdateTime();
    long maxAgeBeforeOutdatedMillis = ConfNetworkOptions.CLUSTERING_OUTDATED_STATUS_DELAY_MS
        .getLong();
    return maxAgeBeforeOutdatedMillis < statusAgeMillis;
  }

}
