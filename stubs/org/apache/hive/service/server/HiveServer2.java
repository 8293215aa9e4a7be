/*
 * Stand-in for org.apache.hive.service.server.HiveServer2 of the patched HiveServer2 that the node runs in,
 * which is not served anywhere. It keeps only the commands the node gives it: START listens on localhost at
 * hive.server2.thrift.port with a plain text protocol and hands each statement to the master registered in
 * MasterHook, STOP closes the listener, ZK_REGISTER only logs (no ZooKeeper here). Every row comes from the
 * master. Protocol: the first line is the user and the password, tab-separated, answered by OK or
 * ERROR <message>; then one SQL statement a line, each answered by the column names, one row a line
 * (values tab-separated; tab, newline and backslash escaped as \t, \n and \\; NULL for null), then OK, or
 * by ERROR <message> alone. Each connection has its own Hive session, so that its USE holds for its next
 * statements and the work they start.
 */
package org.apache.hive.service.server;

import io.lornelix.hive.IAuth;
import io.lornelix.hive.IHiveLink;
import io.lornelix.hive.IMaster;
import io.lornelix.hive.IRequest;
import io.lornelix.hive.MasterHook;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import javax.security.sasl.AuthenticationException;

import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.ql.session.SessionState;
import org.apache.hive.service.auth.AuthenticationProviderFactory;
import org.apache.hive.service.auth.AuthenticationProviderFactory.AuthMethods;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import sun.reflect.ReflectionFactory;

public class HiveServer2 {

  private static final Logger LOGGER = LogManager.getLogger(HiveServer2.class);

  private static ServerSocket listener;

  /**
   * @param args one command: START, STOP or ZK_REGISTER
   * @throws IOException when START can't listen
   */
  public static void main(String[] args) throws IOException {
    String command = args.length > 0 ? args[0] : "";
    switch (command) {
      case "START":
        start();
        break;
      case "STOP":
        stop();
        break;
      case "ZK_REGISTER":
        info("No ZooKeeper is used here: nothing to register");
        break;
      default:
        throw new IllegalArgumentException("Unknown HiveServer2 command '" + command + "'");
    }
  }

  private static synchronized void start() throws IOException {
    if (listener != null) {
      info("Already listening on " + listener.getLocalSocketAddress());
      return;
    }
    HiveConf conf = new HiveConf();
    int port = conf.getIntVar(HiveConf.ConfVars.HIVE_SERVER2_THRIFT_PORT);
    ServerSocket socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    listener = socket;
    new Thread(() -> accept(socket, conf), "HiveServer2-listener").start();
    info("Listening on " + socket.getLocalSocketAddress());
  }

  private static synchronized void stop() throws IOException {
    if (listener != null) {
      listener.close();
      listener = null;
      info("Stopped listening");
    }
  }

  /**
   * Serves each connection on its own thread until the listener is closed.
   */
  private static void accept(ServerSocket socket, HiveConf conf) {
    while (!socket.isClosed()) {
      try {
        Socket client = socket.accept();
        Thread thread = new Thread(() -> serve(client, conf), "HiveServer2-" + client.getRemoteSocketAddress());
        thread.setDaemon(true);
        thread.start();
      } catch (IOException e) {
        if (!socket.isClosed()) {
          LOGGER.error("Fail accepting a connection", e);
        }
      }
    }
  }

  private static void serve(Socket client, HiveConf conf) {
    try (Socket socket = client;
         BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
         Writer out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8))) {
      String login = in.readLine();
      if (login == null) {
        return;
      }
      String user = StringUtils.substringBefore(login, "\t");
      String password = StringUtils.substringAfter(login, "\t");
      try {
        authenticate(conf, user, password);
      } catch (AuthenticationException e) {
        info("User '" + user + "' refused: " + e.getMessage());
        send(out, "ERROR " + escape(e.getMessage()) + "\n");
        return;
      }
      send(out, "OK\n");
      // One Hive session a connection, as HiveServer2 opens it: its statements and the work they start share its USE
      SessionState.setCurrentSessionState(openSession(conf));
      String address = socket.getInetAddress().getHostAddress();
      for (String sql = in.readLine(); sql != null; sql = in.readLine()) {
        // a blank line holds no statement and gets no answer
        if (!sql.isBlank()) {
          send(out, answer(sql, user, password, address));
        }
      }
    } catch (IOException e) {
      LOGGER.warn("Connection " + client.getRemoteSocketAddress() + " ended: " + e.getMessage());
    }
  }

  /**
   * A Hive session of its own, with a new session id in a copy of the server's configuration. Hive 3.1's
   * SessionState constructor casts the application class loader to URLClassLoader, which fails on Java 9 and
   * later, so the session is made without it: it holds only its configuration, which is all that the node reads
   * of it (its id, and the class loader bound with it).
   */
  private static SessionState openSession(HiveConf conf) throws IOException {
    HiveConf sessionConf = new HiveConf(conf);
    sessionConf.setVar(HiveConf.ConfVars.HIVESESSIONID, UUID.randomUUID().toString());
    try {
      SessionState session = (SessionState) ReflectionFactory.getReflectionFactory()
          .newConstructorForSerialization(SessionState.class, Object.class.getDeclaredConstructor()).newInstance();
      Field field = SessionState.class.getDeclaredField("sessionConf");
      field.setAccessible(true);
      field.set(session, sessionConf);
      return session;
    } catch (ReflectiveOperationException e) {
      throw new IOException("Can't open a Hive session", e);
    }
  }

  /**
   * NONE accepts every user, CUSTOM asks the class of hive.server2.custom.authentication.class, LDAP asks the
   * node's authentication; any other method is refused.
   */
  private static void authenticate(HiveConf conf, String user, String password) throws AuthenticationException {
    AuthMethods method = AuthMethods.getValidAuthMethod(conf.getVar(HiveConf.ConfVars.HIVE_SERVER2_AUTHENTICATION));
    switch (method) {
      case NONE:
        return;
      case CUSTOM:
        AuthenticationProviderFactory.getAuthenticationProvider(method, conf).Authenticate(user, password);
        return;
      case LDAP:
        IAuth auth = MasterHook.getInstance().getAuthentication();
        if (auth == null) {
          throw new AuthenticationException("No LDAP authentication is registered");
        }
        auth.authenticateLDAP(conf, user, password);
        return;
      default:
        throw new AuthenticationException("Authentication " + method + " is not supported here");
    }
  }

  /**
   * Runs one statement on the master, then reads its results and cleans it as
   * Master.executeFetchAndCleanRequest does.
   *
   * @return the whole answer, ending with OK or ERROR
   */
  private static String answer(String sql, String user, String password, String address) {
    IMaster master = MasterHook.getInstance().getMaster();
    if (master == null) {
      return "ERROR No master is running on this node\n";
    }
    IRequest request = master.createRequest(sql, user, password, address);
    try {
      master.executeRequest(request);
      String[][] schema = request.getSchema();
      List<Object[]> rows = request.getResults(Long.MAX_VALUE);
      if (StringUtils.isNotBlank(request.getErrorMessage())) {
        return "ERROR " + escape(request.getErrorMessage()) + "\n";
      }
      StringBuilder sb = new StringBuilder();
      if (schema != null) {
        for (int i = 0; i < schema.length; i++) {
          sb.append(i == 0 ? "" : "\t").append(escape(schema[i][0]));
        }
        sb.append('\n');
      }
      if (rows != null) {
        for (Object[] row : rows) {
          for (int i = 0; i < row.length; i++) {
            // A BOOLEAN column holds numbers (non-zero is true), as HiveBooleanConverter converts them.
            Object value = row[i] instanceof Number && schema != null && "BOOLEAN".equalsIgnoreCase(schema[i][1])
                ? ((Number) row[i]).intValue() != 0 : row[i];
            sb.append(i == 0 ? "" : "\t").append(value == null ? "NULL" : escape(value.toString()));
          }
          sb.append('\n');
        }
      }
      return sb.append("OK\n").toString();
    } catch (RuntimeException e) {
      LOGGER.error("Fail answering '" + sql + "'", e);
      return "ERROR " + escape(String.valueOf(e.getMessage())) + "\n";
    } finally {
      request.close(false);
      request.cleanup();
    }
  }

  private static String escape(String value) {
    return value.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n").replace("\r", "\\r");
  }

  private static void send(Writer out, String text) throws IOException {
    out.write(text);
    out.flush();
  }

  /**
   * Reports through the node's log when it is registered, through this class's logger otherwise.
   */
  private static void info(String msg) {
    IHiveLink link = MasterHook.getInstance().getLink();
    if (link != null) {
      link.info(msg);
    } else {
      LOGGER.info(msg);
    }
  }
}
