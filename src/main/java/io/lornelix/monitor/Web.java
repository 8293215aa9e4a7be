package io.lornelix.monitor;

import io.lornelix.admin.Auth;
import io.lornelix.admin.privilege.PrivilegeEntryPoint;
import io.lornelix.admin.privilege.PrivilegeNames;
import io.lornelix.conf.ConfWebOptions;
import io.lornelix.monitor.authentication.MonitorHiveConf;
import io.lornelix.monitor.authentication.NoAuthentication;
import io.lornelix.server.Cluster;
import io.lornelix.tree.SQL;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import javax.json.Json;
import javax.json.JsonObject;
import javax.security.sasl.AuthenticationException;

import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hive.service.auth.AuthenticationProviderFactory;
import org.apache.hive.service.auth.PasswdAuthenticationProvider;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import spark.Request;
import spark.Response;
import spark.Session;
import spark.Spark;

/**
 * The monitor's web server: Spark Java on webui.port (HTTPS with webui.ssl.*), serving the REST
 * routes of {@link WebRoute} that {@link WebController} registers.
 * <p>
 * Authentication follows hive.server2.authentication of the monitor configuration (hive-site.xml
 * overridden by monitor-site.xml): NONE leaves it off, LDAP goes to the LDAP or Azure AD provider,
 * PAM and CUSTOM to Hive's providers, KERBEROS takes a ticket in a non-Basic Authorization header
 * to {@link Auth#loginUser}. When it is on, every route but the login ones needs a session
 * opened by POST /auth (user, password) or an Authorization header, and with webui.rights the
 * routes of a {@link WebRoutePrivilege} need that privilege.
 */
public class Web {

  private static final Logger LOGGER = LogManager.getLogger(Web.class);

  /** Session attribute holding the authenticated user (read by WebUtils). */
  private static final String SESSION_USER = "user";

  private static final Map<WebRoute, Set<WebRouteOption>> ROUTE_OPTIONS = new EnumMap<>(WebRoute.class);

  static {
    for (WebRoute r : new WebRoute[] {WebRoute.LOGIN, WebRoute.LOGOUT, WebRoute.AUTH, WebRoute.VERSION, WebRoute.STATUS}) {
      ROUTE_OPTIONS.computeIfAbsent(r, k -> EnumSet.noneOf(WebRouteOption.class)).add(WebRouteOption.BYPASS_AUTHENTICATION);
    }
    // The routes that change the cluster wait for its initialization.
    for (WebRoute r : new WebRoute[] {WebRoute.TRUNCATE_TABLE_OVERVIEW, WebRoute.DROP_TABLE_OVERVIEW, WebRoute.INDEX_CREATE,
        WebRoute.INDEX_DROP, WebRoute.INDEX_BULK, WebRoute.INDEX_OPTIMIZE, WebRoute.LOAD_COMMAND, WebRoute.LOAD_JDBC,
        WebRoute.CONFIGURATION_RELOAD, WebRoute.QUERIES_KILL}) {
      ROUTE_OPTIONS.computeIfAbsent(r, k -> EnumSet.noneOf(WebRouteOption.class)).add(WebRouteOption.CHECK_CLUSTER_INITIALIZING);
    }
  }

  private static Web instance;

  /**
   * The rights on a table that the monitor shows (GET /tables/:table/privileges), each checked as
   * the SQL operation it allows.
   */
  public enum Right {
    SELECT(SQL.Operation.SELECT),
    LOAD(SQL.Operation.LOAD),
    TRUNCATE(SQL.Operation.TRUNCATE),
    DROP(SQL.Operation.DROP),
    ADD_INDEX(SQL.Operation.ADD_INDEX),
    DROP_INDEX(SQL.Operation.DROP_INDEX);

    private final SQL.Operation operation;

    Right(SQL.Operation operation) {
      this.operation = operation;
    }

    public SQL.Operation getSQLOperation() {
      return operation;
    }
  }

  private final int port;
  private final boolean authOn;
  private final PasswdAuthenticationProvider provider;
  /** Under KERBEROS, a non-Basic Authorization header is a ticket for {@link Auth#loginUser}. */
  private boolean kerberos;

  private Web(int port, boolean authOn, PasswdAuthenticationProvider provider) {
    this.port = port;
    this.authOn = authOn;
    this.provider = provider;
  }

  /**
   * The monitor, started on webui.port at the first call when that port is above zero.
   */
  public static synchronized Web get() {
    if (instance == null) {
      final MonitorHiveConf conf = new MonitorHiveConf();
      final String method = conf.getVar(HiveConf.ConfVars.HIVE_SERVER2_AUTHENTICATION);
      final boolean kerberos = "KERBEROS".equalsIgnoreCase(method);
      PasswdAuthenticationProvider provider;
      boolean on = true;
      try {
        final AuthenticationProviderFactory.AuthMethods authMethod = AuthenticationProviderFactory.AuthMethods.getValidAuthMethod(method);
        switch (authMethod) {
          case NONE:
            provider = new NoAuthentication();
            on = false;
            break;
          case LDAP:
            provider = Auth.createLDAPProvider(conf);
            break;
          default:
            provider = AuthenticationProviderFactory.getAuthenticationProvider(authMethod, conf);
        }
      } catch (AuthenticationException | RuntimeException e) {
        // KERBEROS has no password provider in Hive's list: its logins are tickets (authenticateHeader).
        if (!kerberos) {
          LOGGER.error("Monitor authentication '" + method + "' can't be set up: every login is refused.", e);
        }
        provider = (user, password) -> {
          throw new AuthenticationException("Monitor authentication is not available");
        };
      }
      instance = new Web(ConfWebOptions.UI_PORT.getInt(), on, provider);
      instance.kerberos = kerberos;
      if (instance.port > 0) {
        instance.start();
      }
    }
    return instance;
  }

  /**
   * Starts the monitor on a given port with a given authentication, instead of the configured one.
   */
  static synchronized Web start(int port, boolean authOn, PasswdAuthenticationProvider provider) {
    instance = new Web(port, authOn, provider);
    instance.start();
    return instance;
  }

  /** Stops the server; the next get() starts a new one. */
  public static synchronized void stop() {
    Spark.stop();
    Spark.awaitStop();
    instance = null;
  }

  public boolean authIsOn() {
    return authOn;
  }

  private void start() {
    LOGGER.info("Monitor starting on port {}, authentication {}", port, authOn ? "on" : "off");
    Spark.port(port);
    if (ConfWebOptions.SSL.getBoolean()) {
      Spark.secure(ConfWebOptions.SSL_KEY_LOCATION.getString(), ConfWebOptions.SSL_KEY_PASSWORD.getString(), null, null);
    }
    // Spark exits the JVM by default when it can't start: the node keeps running without monitor.
    Spark.initExceptionHandler(e -> LOGGER.error("Monitor can't start on port " + port, e));
    for (WebRoute route : WebRoute.values()) {
      Spark.before(route.route(), (req, res) -> check(route, req, res));
    }
    Spark.post(WebRoute.AUTH.route(), this::authenticate);
    WebController.register(this);
    Spark.exception(Exception.class, (e, req, res) -> {
      res.status(500);
      res.body(WebUtils.generateError(e));
    });
    Spark.awaitInitialization();
  }

  /**
   * Before each route: the session (or an Authorization header) when authentication is on, the route's
   * privilege when webui.rights is on, and the cluster state for the routes that change it.
   */
  private void check(WebRoute route, Request req, Response res) {
    final Set<WebRouteOption> options = ROUTE_OPTIONS.getOrDefault(route, EnumSet.noneOf(WebRouteOption.class));
    if (authOn && !options.contains(WebRouteOption.BYPASS_AUTHENTICATION)) {
      final Session session = req.session(false);
      String user = session == null ? null : session.attribute(SESSION_USER);
      if (user == null) {
        user = authenticateHeader(req);
      }
      if (user == null) {
        res.type("application/json");
        throw Spark.halt(401, WebUtils.generateError("Authentication required"));
      }
      if (ConfWebOptions.UI_RIGHTS.getBoolean() && WebRoutePrivilege.routeNeedRole(route)) {
        final String u = user;
        final boolean granted = WebRoutePrivilege.getRolesByRoute(route).stream()
            .anyMatch(role -> PrivilegeEntryPoint.isGranted(u, PrivilegeNames.getByName(role.name())));
        if (!granted) {
          res.type("application/json");
          throw Spark.halt(403, WebUtils.generateError("User '%s' has no privilege for %s", u, route));
        }
      }
    }
    if (options.contains(WebRouteOption.CHECK_CLUSTER_INITIALIZING) && Cluster.getInstance().getStatus().isRestarting()) {
      res.type("application/json");
      throw Spark.halt(503, WebUtils.generateError(WebRouteOption.CHECK_CLUSTER_INITIALIZING.getMessage()));
    }
  }

  /** POST /auth with user and password (form, query or JSON body): opens the session. */
  private Object authenticate(Request req, Response res) {
    res.type("application/json");
    String user = req.queryParams("user");
    String password = req.queryParams("password");
    if (user == null && req.contentType() != null && req.contentType().contains("json")) {
      final JsonObject body = WebUtils.decodeJsonBody(req.body());
      if (body != null) {
        user = body.getString("user", null);
        password = body.getString("password", null);
      }
    }
    if (user != null && password != null && login(user, password)) {
      req.session(true).attribute(SESSION_USER, user);
      return Json.createObjectBuilder().add("user", user).add("auth", authOn).build().toString();
    }
    res.status(401);
    return WebUtils.generateError("Invalid user or password");
  }

  /**
   * A valid "Authorization: Basic" header, or under KERBEROS a ticket that {@link Auth#loginUser}
   * accepts, opens the session; returns its user, else null.
   */
  private String authenticateHeader(Request req) {
    final String header = req.headers("Authorization");
    if (kerberos && header != null && !header.regionMatches(true, 0, "Basic ", 0, 6)) {
      // the ticket is the token after the scheme ("Negotiate <token>")
      final String user = Auth.loginUser(header.substring(header.indexOf(' ') + 1).trim());
      if (user.startsWith("_KO_:")) {
        LOGGER.info("Monitor login refused: {}", user.substring(5));
        return null;
      }
      req.session(true).attribute(SESSION_USER, user);
      return user;
    }
    if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
      return null;
    }
    final String decoded;
    try {
      decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
    } catch (IllegalArgumentException e) {
      return null;
    }
    final int colon = decoded.indexOf(':');
    if (colon <= 0) {
      return null;
    }
    final String user = decoded.substring(0, colon);
    if (!login(user, decoded.substring(colon + 1))) {
      return null;
    }
    req.session(true).attribute(SESSION_USER, user);
    return user;
  }

  private boolean login(String user, String password) {
    try {
      provider.Authenticate(user, password);
      return true;
    } catch (AuthenticationException | RuntimeException e) {
      LOGGER.info("Monitor login refused for user '{}': {}", user, e.getMessage());
      return false;
    }
  }
}
