/*
 * Stand-in for io.lornelix.hive.IRequest of the patched HiveServer2's hook package, which is not served
 * anywhere; it declares only what the node's Request exposes and what the node and the stand-in server call.
 */
package io.lornelix.hive;

import java.util.List;

/**
 * A SQL request as the server sees it: created by {@link IMaster#createRequest}, run by
 * {@link IMaster#executeRequest}, then read and cleaned.
 */
public interface IRequest {

  /**
   * @return the error of the request, blank or null when it has none
   */
  String getErrorMessage();

  /**
   * @return one entry per result column, entry 0 of each being the column name and entry 1 its type
   */
  String[][] getSchema();

  /**
   * @param limit the most rows to fetch
   * @return the result rows, one array of values per row
   */
  List<Object[]> getResults(long limit);

  /**
   * Closes the request once its results are read.
   *
   * @param forceIsRunningToFalse marks the request as no longer running
   */
  void close(boolean forceIsRunningToFalse);

  /**
   * Releases the resources of the request, after {@link #close(boolean)}.
   */
  void cleanup();
}
