/*
 * Stand-in for io.lornelix.hive.MasterHook of the patched HiveServer2's hook package, which is not served
 * anywhere; it is the singleton through which the node hands its master, log and authentication to the
 * server (LornelixNode.bootstrap and ClusterHost set them, the stand-in HiveServer2 reads them).
 */
package io.lornelix.hive;

/**
 * Holds what the node registers for the server. Each value is null until the node sets it.
 */
public final class MasterHook {

  private static final MasterHook INSTANCE = new MasterHook();

  private volatile IMaster master;
  private volatile IHiveLink link;
  private volatile IAuth authentication;

  private MasterHook() {
  }

  public static MasterHook getInstance() {
    return INSTANCE;
  }

  public IMaster getMaster() {
    return master;
  }

  /**
   * Replaces any earlier master: the statements that come next go to this one.
   */
  public void setMaster(IMaster master) {
    this.master = master;
  }

  public IHiveLink getLink() {
    return link;
  }

  public void setLink(IHiveLink link) {
    this.link = link;
  }

  public IAuth getAuthentication() {
    return authentication;
  }

  public void setAuthentication(IAuth authentication) {
    this.authentication = authentication;
  }
}
