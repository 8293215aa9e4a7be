package io.lornelix.commons;

import java.util.Collection;

/**
 * Source of the LDAP authentication settings (hive.server2.authentication.ldap.* keys), so that
 * the LDAP code does not depend on where they are stored.
 */
public interface LdapConfiguration {

  /**
   * Value of the parameter, or the default when it is not set.
   */
  String get(String parameter, String defaultValue);

  /**
   * Comma-separated values of the parameter, empty when it is not set.
   */
  Collection<String> getStringCollection(String parameter);
}
