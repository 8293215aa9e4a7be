/*
 * Stand-in for io.lornelix.hive.IMaster of the patched HiveServer2's hook package, which is not served
 * anywhere; it declares the members that io.lornelix.server.Master implements for the server.
 */
package io.lornelix.hive;

/**
 * The node's master as the server sees it: it turns each client statement into a request and runs it.
 */
public interface IMaster {

  /**
   * Creates the request of a client statement.
   *
   * @param sql the statement
   * @param user the authenticated user
   * @param pass the user's password
   * @param ip the client address
   * @return the request, carrying an error message when it can't be run
   */
  IRequest createRequest(String sql, String user, String pass, String ip);

  /**
   * Runs a request and waits for its completion; the results are then read from the request.
   *
   * @param irequest a request made by {@link #createRequest}
   * @return the value returned by the node's request runner
   */
  int executeRequest(IRequest irequest);
}
