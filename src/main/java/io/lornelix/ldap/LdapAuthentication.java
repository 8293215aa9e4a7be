/*
 * Authenticates a user against an LDAP directory in two stages: first a bind, then optional
 * filters. authenticate builds candidate principals from the user name and configuration, then
 * asks the DirSearchFactory to bind with each in turn. It keeps the first context that binds,
 * together with the principal that worked. It then runs the configured filters through that same
 * context, and the filter searches resolve the user DN and group names as needed. The context is
 * closed once the filters finish, and every rejection or directory error is reported as an
 * AuthenticationException.
 */
package io.lornelix.ldap;

import io.lornelix.commons.LdapConfiguration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.sasl.AuthenticationException;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Checks a user name and password against an LDAP directory, with the settings of HiveServer2
 * (hive.server2.authentication.ldap.*).
 *
 * <p>The user is bound with the first principal that works among: the name itself when it is
 * already a DN or contains '@'; else name@Domain when a Domain is set; else each userDNPattern
 * (patterns separated by ':', "%s" standing for the name); else guidKey=name,baseDN; else the bare
 * name. Then, when set, the filters must all accept the user: customLDAPQuery (the user must be
 * among its results), userFilter (allowed names) and groupFilter (allowed groups, found through
 * userMembershipKey on the user entry, or else by searching groups of class groupClassKey whose
 * groupMembershipKey holds the user DN).
 */
public class LdapAuthentication {

  private static final Logger LOGGER = LogManager.getLogger(LdapAuthentication.class);

  private static final String PREFIX = "hive.server2.authentication.ldap.";
  private static final String BASE_DN = PREFIX + "baseDN";
  private static final String DOMAIN = PREFIX + "Domain";
  private static final String USER_DN_PATTERN = PREFIX + "userDNPattern";
  private static final String GROUP_DN_PATTERN = PREFIX + "groupDNPattern";
  private static final String USER_FILTER = PREFIX + "userFilter";
  private static final String GROUP_FILTER = PREFIX + "groupFilter";
  private static final String GUID_KEY = PREFIX + "guidKey";
  private static final String GROUP_MEMBERSHIP_KEY = PREFIX + "groupMembershipKey";
  private static final String USER_MEMBERSHIP_KEY = PREFIX + "userMembershipKey";
  private static final String GROUP_CLASS_KEY = PREFIX + "groupClassKey";
  private static final String CUSTOM_QUERY = PREFIX + "customLDAPQuery";
  /**
   * Pattern settings are split on this separator, and only segments holding NAME_PLACEHOLDER are
   * kept, as patterns() shows.
   */
  private static final String PATTERN_SEPARATOR = ":";
  private static final String NAME_PLACEHOLDER = "%s";

  /**
   * The only fields are these two final references, so each authenticate call reads its settings
   * from conf afresh and keeps nothing between calls.
   */
  private final LdapConfiguration conf;
  private final DirSearchFactory searchFactory;

  public LdapAuthentication(LdapConfiguration conf, DirSearchFactory searchFactory) {
    this.conf = conf;
    this.searchFactory = searchFactory;
  }

  /**
   * @throws AuthenticationException when no principal can be bound with the password, or a filter
   *     rejects the user
   */
  public void authenticate(String user, String password) throws AuthenticationException {
    // Records which candidate actually bound, so applyFilters can use it to find the user's DN.
    String boundPrincipal = null;
    DirContext context = null;
    // Candidates are tried in order and the first successful bind stops the loop. A failed bind is
    // only logged at debug level, so when every candidate fails the caller sees a single generic
    // error.
    for (String principal : candidatePrincipals(user)) {
      try {
        context = searchFactory.getInstance(conf, principal, password);
        boundPrincipal = principal;
        break;
      } catch (AuthenticationException e) {
        LOGGER.debug("LDAP bind failed for principal {}", principal, e);
      }
    }
    // candidatePrincipals always yields at least one entry, so a null context here means every
    // bind failed.
    if (context == null) {
      throw new AuthenticationException("Error validating LDAP user: " + user);
    }
    // The filter searches run under the user's own bind, not under a service account.
    try {
      applyFilters(context, user, boundPrincipal);
    } catch (NamingException e) {
      throw new AuthenticationException("Error searching the LDAP directory for user " + user, e);
    } finally {
      // Runs whether the filters accept, reject or fail, so the connection from the factory is
      // released on every path.
      close(context);
    }
    LOGGER.debug("LDAP user {} authenticated as {}", user, boundPrincipal);
  }

  /**
   * Exactly one branch applies, and only the userDNPattern branch can give several candidates. For
   * example, user jdoe with patterns "uid=%s,ou=a:cn=%s,ou=b" gives "uid=jdoe,ou=a" and then
   * "cn=jdoe,ou=b". Rdn.escapeValue escapes characters such as ',' so the name cannot add RDNs.
   */
  private List<String> candidatePrincipals(String user) {
    List<String> principals = new ArrayList<>();
    String domain = conf.get(DOMAIN, null);
    String baseDn = conf.get(BASE_DN, null);
    List<String> userPatterns = patterns(USER_DN_PATTERN);
    if (isDn(user) || user.contains("@")) {
      principals.add(user);
    } else if (StringUtils.isNotBlank(domain)) {
      principals.add(user + "@" + domain.trim());
    } else if (!userPatterns.isEmpty()) {
      String escaped = Rdn.escapeValue(user);
      userPatterns.forEach(pattern -> principals.add(pattern.replace(NAME_PLACEHOLDER, escaped)));
    } else if (StringUtils.isNotBlank(baseDn)) {
      principals.add(guidKey() + "=" + Rdn.escapeValue(user) + "," + baseDn.trim());
    } else {
      principals.add(user);
    }
    return principals;
  }

  /**
   * Returns before any search when no filter is configured, so a plain bind is then enough to
   * authenticate.
   */
  private void applyFilters(DirContext context, String user, String boundPrincipal)
      throws NamingException, AuthenticationException {
    String customQuery = conf.get(CUSTOM_QUERY, null);
    Collection<String> allowedUsers = lowerCase(conf.getStringCollection(USER_FILTER));
    Collection<String> allowedGroups = lowerCase(conf.getStringCollection(GROUP_FILTER));
    if (StringUtils.isBlank(customQuery) && allowedUsers.isEmpty() && allowedGroups.isEmpty()) {
      return;
    }
    String shortName = shortName(user);
    String userDn = isDn(boundPrincipal) ? boundPrincipal : findUserDn(context, shortName, boundPrincipal);
    if (StringUtils.isNotBlank(customQuery) && !customQueryAccepts(context, customQuery, userDn)) {
      throw new AuthenticationException("User " + user + " is not in the result of the LDAP custom query");
    }
    if (!allowedUsers.isEmpty() && !allowedUsers.contains(shortName.toLowerCase(Locale.ROOT))) {
      throw new AuthenticationException("User " + user + " is not allowed by the LDAP user filter");
    }
    if (!allowedGroups.isEmpty()) {
      // One shared group between the user's groups and the filter is enough, with both sides
      // lower-cased.
      if (lowerCase(findGroups(context, userDn)).stream().noneMatch(allowedGroups::contains)) {
        throw new AuthenticationException("User " + user + " is not in a group allowed by the LDAP group filter");
      }
    }
  }

  /**
   * DN of the user entry, searched under baseDN by guidKey, sAMAccountName or userPrincipalName.
   */
  private String findUserDn(DirContext context, String shortName, String principal)
      throws NamingException, AuthenticationException {
    // JNDI substitutes {0} and {1} as escaped filter values. {0} is the short name and {1} the
    // full principal, and the first match found wins.
    String filter = "(|(" + guidKey() + "={0})(sAMAccountName={0})(userPrincipalName={1}))";
    List<String> found = search(context, baseDn(), filter, new Object[] {shortName, principal});
    if (found.isEmpty()) {
      throw new AuthenticationException("No LDAP entry found for user " + shortName);
    }
    return found.get(0);
  }

  private boolean customQueryAccepts(DirContext context, String query, String userDn) throws NamingException {
    // The custom query runs under baseDN with no arguments. It accepts when any result DN equals
    // the user's DN.
    for (String dn : search(context, baseDn(), query.trim(), new Object[0])) {
      if (sameDn(dn, userDn)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Names (value of the first RDN, such as the cn) of the groups of the user.
   */
  private List<String> findGroups(DirContext context, String userDn) throws NamingException {
    List<String> groupDns = new ArrayList<>();
    String userMembershipKey = conf.get(USER_MEMBERSHIP_KEY, null);
    if (StringUtils.isNotBlank(userMembershipKey)) {
      // Asks for only the membership attribute of the user entry, whose values are taken as group
      // DNs.
      Attributes attributes = context.getAttributes(new LdapName(userDn), new String[] {userMembershipKey.trim()});
      Attribute membership = attributes.get(userMembershipKey.trim());
      if (membership != null) {
        NamingEnumeration<?> values = membership.getAll();
        while (values.hasMore()) {
          groupDns.add(String.valueOf(values.next()));
        }
      }
    } else {
      // Without userMembershipKey, groups are searched instead, with defaults groupOfNames and
      // member. For example, the filter "(&(objectClass=groupOfNames)(member=uid=jdoe,dc=x))" has
      // the DN escaped through {0}.
      String filter = "(&(objectClass=" + conf.get(GROUP_CLASS_KEY, "groupOfNames").trim() + ")("
          + conf.get(GROUP_MEMBERSHIP_KEY, "member").trim() + "={0}))";
      for (String base : groupSearchBases()) {
        groupDns.addAll(search(context, base, filter, new Object[] {userDn}));
      }
    }
    List<String> names = new ArrayList<>();
    for (String groupDn : groupDns) {
      names.add(shortName(groupDn));
    }
    return names;
  }

  /**
   * Parents of the groupDNPattern entries ("cn=%s,ou=groups,dc=x" gives "ou=groups,dc=x"), or
   * baseDN.
   */
  private List<String> groupSearchBases() {
    List<String> bases = new ArrayList<>();
    for (String pattern : patterns(GROUP_DN_PATTERN)) {
      // A pattern with no comma, or one starting with a comma, adds no base.
      int comma = pattern.indexOf(',');
      if (comma > 0) {
        bases.add(pattern.substring(comma + 1).trim());
      }
    }
    // Falls back to baseDN when no usable groupDNPattern gives a parent.
    if (bases.isEmpty()) {
      bases.add(baseDn());
    }
    return bases;
  }

  private static List<String> search(DirContext context, String base, String filter, Object[] arguments)
      throws NamingException {
    SearchControls controls = new SearchControls();
    controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
    // No attributes are requested because only the DNs of the matches are used.
    controls.setReturningAttributes(new String[0]);
    List<String> dns = new ArrayList<>();
    NamingEnumeration<SearchResult> results = context.search(base, filter, arguments, controls);
    try {
      while (results.hasMore()) {
        dns.add(results.next().getNameInNamespace());
      }
    } finally {
      // The enumeration is closed even when iteration throws.
      results.close();
    }
    return dns;
  }

  private List<String> patterns(String key) {
    String value = conf.get(key, null);
    List<String> patterns = new ArrayList<>();
    if (StringUtils.isNotBlank(value)) {
      for (String pattern : value.split(PATTERN_SEPARATOR)) {
        // Segments without "%s" are dropped, so "ou=x:uid=%s,dc=y" keeps only "uid=%s,dc=y".
        if (pattern.contains(NAME_PLACEHOLDER)) {
          patterns.add(pattern.trim());
        }
      }
    }
    return patterns;
  }

  private String baseDn() {
    // A missing baseDN becomes "" rather than null, so trim and the search calls never get null.
    return StringUtils.defaultString(conf.get(BASE_DN, null)).trim();
  }

  private String guidKey() {
    return conf.get(GUID_KEY, "uid").trim();
  }

  /**
   * "jdoe@corp.com" gives "jdoe", "uid=jdoe,dc=corp" gives "jdoe", "jdoe" stays.
   */
  private static String shortName(String name) {
    if (isDn(name)) {
      try {
        LdapName dn = new LdapName(name);
        // LdapName indexes RDNs from right to left, so the last index is the leftmost RDN. In
        // "uid=jdoe,dc=corp", index 1 is "uid=jdoe", whose value is jdoe.
        return String.valueOf(dn.getRdn(dn.size() - 1).getValue());
      } catch (NamingException e) {
        return name;
      }
    }
    int at = name.indexOf('@');
    // Requiring at > 0 keeps a name such as "@x" whole instead of making it empty.
    return at > 0 ? name.substring(0, at) : name;
  }

  private static boolean isDn(String name) {
    // Names without '=' are rejected before parsing, so "jdoe" or null is never treated as a DN.
    if (name == null || !name.contains("=")) {
      return false;
    }
    try {
      return !new LdapName(name).isEmpty();
    } catch (NamingException e) {
      return false;
    }
  }

  private static boolean sameDn(String first, String second) {
    try {
      return new LdapName(first).equals(new LdapName(second));
    } catch (NamingException e) {
      // When either string fails to parse as a DN, a case-insensitive text comparison is used
      // instead.
      return first.equalsIgnoreCase(second);
    }
  }

  /**
   * A null collection gives an empty list, and blank entries are dropped, so a setting such as " ,
   * " does not turn a filter on.
   */
  private static List<String> lowerCase(Collection<String> values) {
    if (values == null) {
      return new ArrayList<>();
    }
    return values.stream()
        .map(String::trim)
        .filter(value -> !value.isEmpty())
        .map(value -> value.toLowerCase(Locale.ROOT))
        .collect(Collectors.toList());
  }

  private static void close(DirContext context) {
    try {
      context.close();
    } catch (NamingException e) {
      // A close failure is only logged so that it cannot replace the authentication result or
      // error.
      LOGGER.debug("Unable to close the LDAP connection", e);
    }
  }
}
