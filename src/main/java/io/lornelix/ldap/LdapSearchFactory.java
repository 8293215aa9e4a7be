package io.lornelix.ldap;

import io.lornelix.commons.LdapConfiguration;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.security.sasl.AuthenticationException;

import org.apache.commons.lang.StringUtils;

/**
 * Binds to the LDAP server(s) of hive.server2.authentication.ldap.url with a simple bind over JNDI.
 * The URL may list several servers separated by spaces; ldaps:// URLs use SSL.
 */
public class LdapSearchFactory implements DirSearchFactory {

  static final String URL_KEY = "hive.server2.authentication.ldap.url";

  private static final String CONTEXT_FACTORY = "com.sun.jndi.ldap.LdapCtxFactory";

  @Override
  public DirContext getInstance(LdapConfiguration conf, String principal, String password) throws AuthenticationException {
    String url = conf.get(URL_KEY, null);
    if (StringUtils.isBlank(url)) {
      throw new AuthenticationException("LDAP authentication needs " + URL_KEY);
    }
    // An empty password would make an anonymous bind, which succeeds for any user.
    if (StringUtils.isEmpty(principal) || StringUtils.isEmpty(password)) {
      throw new AuthenticationException("LDAP bind needs a user and a password");
    }
    Hashtable<String, Object> env = new Hashtable<>();
    env.put(Context.INITIAL_CONTEXT_FACTORY, CONTEXT_FACTORY);
    env.put(Context.PROVIDER_URL, url.trim());
    env.put(Context.SECURITY_AUTHENTICATION, "simple");
    env.put(Context.SECURITY_PRINCIPAL, principal);
    env.put(Context.SECURITY_CREDENTIALS, password);
    try {
      return new InitialDirContext(env);
    } catch (NamingException e) {
      throw new AuthenticationException("LDAP bind failed for " + principal, e);
    }
  }
}
