package io.lornelix.ldap;

import io.lornelix.commons.LdapConfiguration;

import javax.naming.directory.DirContext;
import javax.security.sasl.AuthenticationException;

/**
 * Opens directory connections bound as a given user.
 */
public interface DirSearchFactory {

  /**
   * Connects to the configured directory and binds with the principal and password.
   *
   * @return a context to search the directory as that principal; the caller closes it
   * @throws AuthenticationException when the bind fails (bad credentials, unreachable server)
   */
  DirContext getInstance(LdapConfiguration conf, String principal, String password) throws AuthenticationException;
}
