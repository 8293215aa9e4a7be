/*
 * Tracks two lists of node names: configured nodes, which may hold null slots, and running nodes,
 * whose list positions serve as node indexes. saveStartedNodes writes the running list to a file,
 * and getStartedNodes reads it back; hasNode checks names against that file. The primary master is
 * set as a host name and turned into a running-node index only when updatePrimary is called.
 */
package io.lornelix.server;

import io.lornelix.conf.WarehouseConfiguration;
import io.lornelix.file.IO;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ClusterNodes {

  /**
   * Resolved through WarehouseConfiguration.getPath; the file holds an int count followed by that
   * many modified-UTF strings.
   */
  private static final String STARTED_NODES_FILE = "started.nodes";
  private static final Logger LOGGER = LogManager.getLogger(ClusterNodes.class);

  /**
   * Host name from setCurrentPrimaryMaster; currentPrimaryMasterNode keeps its old value until
   * updatePrimary recomputes it from this name.
   */
  private String currentPrimaryMaster;
  private int currentPrimaryMasterNode;

  /**
   * List of configured nodes (can contain null entries)
   */
  private List<String> configuredNodes = new ArrayList<>();
  /**
   * List of running nodes
   */
  private List<String> runningNodes = new ArrayList<>();

  /**
   * A null slot yields its index as text, e.g. configured [a, null] and i = 1 gives "1".
   */
  public String getNodeName(int i) {
    String node = configuredNodes.get(i);
    return node == null ? Integer.toString(i) : node;
  }

  public int getConfiguredCount() {
    // Null slots are skipped, so this can be smaller than configuredNodes.size().
    return countNotNull(configuredNodes);
  }

  public List<String> getConfiguredNodes() {
    return Collections.unmodifiableList(configuredNodes);
  }

  /**
   * @return the nodes saved by the last call to saveStartedNodes
   */
  List<String> getStartedNodes() {
    String path = WarehouseConfiguration.getInstance().getPath(STARTED_NODES_FILE);
    List<String> started = new ArrayList<>();
    // A missing file gives an empty list rather than an error.
    if (!IO.fileExistsSafe(path)) {
      return started;
    }
    // If the file is cut short after the count, the names read before the failure are still
    // returned.
    try (DataInputStream in = new DataInputStream(IO.getInputStream(path))) {
      int count = in.readInt();
      for (int n = 0; n < count; n++) {
        started.add(in.readUTF());
      }
    } catch (Exception ignored) {
      // Unreadable file: return what could be read
    }
    return started;
  }

  void saveStartedNodes() {
    String path = WarehouseConfiguration.getInstance().getPath(STARTED_NODES_FILE);
    // Deleting first means the new file is always written from scratch.
    try {
      IO.delete(path);
    } catch (IOException ignore) {
      // It just should not matter if the file already not exist.
    }
    try (ClientChannel out = IO.create(path)) {
      // The count goes first because getStartedNodes reads it to know how many names follow.
      out.writeInt(getRunningNodeCount());
      for (String s : getRunningNodes()) {
        out.writeUTF(s);
      }
    } catch (IOException ignore) {
      // Write failures are ignored
    }
  }

  private int countNotNull(List<String> nodes) {
    int count = 0;
    for (String node : nodes) {
      if (node != null) {
        count++;
      }
    }
    return count;
  }

  public void setupTestNodes(String[] nodes) {
    runningNodes = new ArrayList<>(Arrays.asList(nodes));
  }

  public int getRunningNodeCount() {
    return runningNodes.size();
  }

  public List<String> getRunningNodes() {
    return Collections.unmodifiableList(runningNodes);
  }

  /**
   * Compares case-insensitively against the saved file, not the in-memory running list, and reads
   * the file on each call.
   */
  boolean hasNode(String node) {
    if (node == null) {
      return false;
    }
    List<String> list = getStartedNodes();
    return list.stream().anyMatch(node::equalsIgnoreCase);
  }

  public int getCurrentPrimaryMasterNode() {
    return currentPrimaryMasterNode;
  }

  public void setCurrentPrimaryMaster(String host) {
    this.currentPrimaryMaster = host;
  }

  public void updatePrimary() {
    this.currentPrimaryMasterNode = findMasterNode(currentPrimaryMaster);
  }

  /**
   * Returns the index of the first running node equal to the name, ignoring case and skipping
   * nulls. For example, running [a, B] and name "b" give 1; no match, including a null name, logs
   * a warning and gives 0.
   */
  private int findMasterNode(String newConfiguredMaster) {
    List<String> running = getRunningNodes();
    LOGGER.info("findMasterNode: (" + newConfiguredMaster + ") " + Arrays.asList(running));
    for (int i = 0; i < running.size(); i++) {
      String node = running.get(i);
      if (node != null) {
        if (node.equalsIgnoreCase(newConfiguredMaster)) {
          return i;
        }
      }
    }
    LOGGER.warn("Node " + newConfiguredMaster + " not found in nodes " + String.join(",", running) + ". We will consider the new master as inode 0");
    return 0; // Fall back to inode 0
  }

  /**
   * The match is exact and case-sensitive, unlike hasNode and findMasterNode.
   */
  public boolean isAttached(String node) {
    if (runningNodes == null) {
      return false;
    }
    for (String s : runningNodes) {
      if (node.equals(s)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Keeps the caller's list object itself, while the array overload below builds a new ArrayList.
   */
  public void setRunningNodes(List<String> nodes) {
    runningNodes = nodes;
  }

  public void setConfiguredNodes(List<String> nodes) {
    configuredNodes = nodes;
  }

  public void setRunningNodes(String[] nodes) {
    runningNodes = new ArrayList<>(Arrays.asList(nodes));
  }


  /**
   * Returns false only when the host is already running. Otherwise it takes the first null or
   * equal configured slot, or appends; e.g. [a, null, c] plus d gives [a, d, c]. The configured
   * list must accept set and add.
   */
  public boolean addHost(String host) {
    if (runningNodes.contains(host)) {
      return false;
    }
    for (int i = 0; i < configuredNodes.size(); i++) {
      String s = configuredNodes.get(i);
      if (s == null || s.equals(host)) {
        configuredNodes.set(i, host);
        return true;
      }
    }
    configuredNodes.add(host);
    return true;
  }
}
