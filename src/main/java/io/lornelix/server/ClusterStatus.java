/*
 * Keeps progress counters, where -1 means unknown, and a critical error message that keeps only
 * the first value set. Running and restarting are not stored here; each call reads them from the
 * current node state in ClusteringService. hasReInitSince combines that state with the
 * initialization id to tell whether the node was reinitialized after a given id.
 */
package io.lornelix.server;

import io.lornelix.clustering.api.node.NodeStateName;
import io.lornelix.server.clustering.ClusteringService;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ClusterStatus {
  private static final Logger LOGGER = LogManager.getLogger(ClusterStatus.class);
  /**
   * Used for both counters until a setter runs and again after resetProgression.
   */
  private static final int PROGRESSION_UNAVAILABLE = -1;

  private int current = PROGRESSION_UNAVAILABLE;
  private int total = PROGRESSION_UNAVAILABLE;
  private String criticalError;

  public int getCurrentProgression() {
    return current;
  }

  public void setProgress(int current) {
    this.current = current;
  }

  public void setProgress(int current, int total) {
    this.current = current;
    this.total = total;
  }

  public int getTotalProgression() {
    return total;
  }

  public void setTotalProgression(int total) {
    this.total = total;
  }

  public void resetProgression() {
    this.current = PROGRESSION_UNAVAILABLE;
    this.total = PROGRESSION_UNAVAILABLE;
  }

  /**
   * @return <code>true</code> if cluster is currently restarting
   */
  public boolean isRestarting() {
    // Any state other than SERVE counts as restarting, so for one state read this is the opposite
    // of isRunning.
    return NodeStateName.SERVE != ClusteringService.instance().nodeManager().currentState().nodeState();
  }

  public boolean isRunning() {
    return NodeStateName.SERVE == ClusteringService.instance().nodeManager().currentState().nodeState();
  }

  public String getCurrentInitializationId() {
    return ClusteringService.instance().nodeConfiguration().initializationId();
  }

  /**
   * True when restarting or the id differs, e.g. saved id "A" against current "B"; Objects.equals
   * also accepts nulls.
   */
  public boolean hasReInitSince(String initializationId) {
    return isRestarting() || !Objects.equals(getCurrentInitializationId(), initializationId);
  }

  public synchronized void setCriticalError(String error) {
    // Only the first error is kept; later calls leave it unchanged.
    if (criticalError == null) {
      String nodeName = "";
      try {
        // If the local host name cannot be resolved, the message ends with "Node ()".
        nodeName = InetAddress.getLocalHost().getHostName();
      } catch (UnknownHostException ignore) {
      }
      criticalError = error + ". Node (" + nodeName + ")";
    }
  }

  public String getCriticalError() {
    return criticalError;
  }

  public void handleCriticalError() throws IOException {
    // Nothing is thrown while no error has been set.
    if (criticalError != null && !criticalError.isEmpty()) {
      throw new IOException("Node/Cluster critical error (" + criticalError + ")");
    }
  }
}
