/*
 * Holds the identity and per-node state of a cluster host: its role flag, numeric identifier, its
 * own and the primary's host names, its user privileges and, once created, the Master it runs.
 */
package io.lornelix.server;

import io.lornelix.admin.privilege.UserPrivileges;
import io.lornelix.hive.MasterHook;

import javax.json.JsonObject;
import javax.json.stream.JsonGenerator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This represents a node of the cluster.
 * A node is either the primary or a secondary master.
 */
public class ClusterHost {
  protected static final Logger LOGGER = LogManager.getLogger(ClusterHost.class);
  /**
   * Defaults to false, so a host counts as secondary until setPrimaryMaster(true) is called.
   */
  private boolean isPrimaryMaster = false;
  private int identifier;
  private String hostName;
  private String primaryHostName;
  /**
   * Null until createMaster is called.
   */
  private Master master;
  private final UserPrivileges privileges = new UserPrivileges();

  public ClusterHost() {
    identifier = 0;
  }

  public int getNodeIdentifier() {
    return identifier;
  }

  public UserPrivileges getPrivileges() {
    return privileges;
  }

  public void setPrimaryMaster(boolean isPrimaryMaster) {
    this.isPrimaryMaster = isPrimaryMaster;
  }

  public void setHostName(String host) {
    hostName = host;
  }

  public String getHostName() {
    return hostName;
  }

  public void setPrimaryHostName(String primaryHostName) {
    this.primaryHostName = primaryHostName;
  }

  public String getPrimaryHostName() {
    return primaryHostName;
  }

  public void setHostIdentifier(int number) {
    identifier = number;
  }

  public Master getMaster() {
    return master;
  }

  public boolean isPrimaryMaster() {
    return isPrimaryMaster;
  }

  /**
   * Plain negation with no third state: every host not flagged primary is secondary.
   */
  public boolean isSecondaryMaster() {
    return !isPrimaryMaster;
  }

  /**
   * Each call replaces the previous Master and registers the new one with the MasterHook instance.
   */
  public void createMaster() {
    master = new Master();
    MasterHook.getInstance().setMaster(master);
  }

  /**
   * Loading and saving go through the single final UserPrivileges instance, so loading updates
   * that object rather than replacing it.
   */
  void loadPrivileges(JsonObject object) {
    privileges.loadUserPrivileges(object);
  }

  void savePrivileges(JsonGenerator gene) {
    privileges.saveUserPrivileges(gene);
  }

  public void clearWarehousePrivileges() {
    privileges.clear();
  }

}
