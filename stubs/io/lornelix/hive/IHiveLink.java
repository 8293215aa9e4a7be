/*
 * Stand-in for io.lornelix.hive.IHiveLink of the patched HiveServer2's hook package, which is not served
 * anywhere; it declares the member that io.lornelix.server.HiveLink implements for the server.
 */
package io.lornelix.hive;

/**
 * The node's log, through which the server reports what it does.
 */
public interface IHiveLink {

  /**
   * @param msg a message of the server
   */
  void info(String msg);
}
