/*
 * Stand-in for io.lornelix.hive.IAuth of the patched HiveServer2's hook package, which is not served
 * anywhere; it declares the member that io.lornelix.admin.Auth implements for the server.
 */
package io.lornelix.hive;

import javax.security.sasl.AuthenticationException;

/**
 * The node's authentication, used by the server when hive.server2.authentication is LDAP.
 */
public interface IAuth {

  /**
   * Checks a user's password against the LDAP configured in the server's settings.
   *
   * @param conf the server's HiveConf
   * @param username the user
   * @param password the password
   * @throws AuthenticationException when the user is refused
   */
  void authenticateLDAP(Object conf, String username, String password) throws AuthenticationException;
}
