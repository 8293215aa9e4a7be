/*
 * Starts the monitor's web server on a port freed just before, with or without authentication, and
 * drives its routes with an HTTP client that keeps cookies. The cookie store lets a session opened
 * by POST /auth or by a Negotiate header carry over to later plain requests. Each case stops the
 * server afterwards. The cases check the login route's auth flag, 401 answers without valid
 * credentials, Basic and form logins, logout, gzip encoding of one route, and a Negotiate token
 * looked up in Auth's table of known tickets.
 */
package io.lornelix.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.lornelix.admin.Auth;
import io.lornelix.conf.ConfWebOptions;
import io.lornelix.monitor.authentication.NoAuthentication;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The monitor answers its routes over HTTP, openly or behind authentication.
 */
class WebTest {

  /**
   * Holds the session cookie between sends; a case can replace it to start again from an empty
   * cookie store.
   */
  private HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
  /**
   * Set by each start; every request URI is built from it.
   */
  private int port;

  @AfterEach
  void stop() {
    Web.stop();
  }

  /**
   * The port comes from a socket bound to port 0 and closed at once, so it is normally free when
   * Web.start binds it, unless another process takes it in between.
   */
  private void start(boolean authOn) throws Exception {
    try (ServerSocket s = new ServerSocket(0)) {
      port = s.getLocalPort();
    }
    // NoAuthentication accepts a user whose password is its name.
    Web.start(port, authOn, new NoAuthentication());
  }

  /**
   * basic is a user:password pair sent Base64-encoded in a Basic Authorization header. A non-null
   * body is sent as a URL-encoded form, and a null body sends no body at all.
   */
  private HttpResponse<String> send(String method, String path, String body, String basic) throws Exception {
    HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path));
    if (basic != null) {
      b.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(basic.getBytes(StandardCharsets.UTF_8)));
    }
    if (body != null) {
      b.header("Content-Type", "application/x-www-form-urlencoded");
    }
    b.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
    return client.send(b.build(), HttpResponse.BodyHandlers.ofString());
  }

  @Test
  void answersWithoutAuthentication() throws Exception {
    start(false);
    HttpResponse<String> login = send("GET", "/login", null, null);
    assertEquals(200, login.statusCode());
    // Spaces are removed before the match so the JSON flag is found however the server spaces it.
    assertTrue(login.body().replace(" ", "").contains("\"auth\":false"), login.body());
    HttpResponse<String> defaults = send("GET", "/get/analyze/default", null, null);
    assertEquals(200, defaults.statusCode());
    assertTrue(defaults.body().contains("\"days\""), defaults.body());
  }

  @Test
  void needsAuthenticationWhenOn() throws Exception {
    start(true);
    assertTrue(send("GET", "/login", null, null).body().replace(" ", "").contains("\"auth\":true"));
    // With no credentials, and then with a wrong password, the data route answers 401; the pair
    // whose password equals the name answers 200.
    assertEquals(401, send("GET", "/get/analyze/default", null, null).statusCode());
    assertEquals(401, send("GET", "/get/analyze/default", null, "alice:wrong").statusCode());
    HttpResponse<String> basic = send("GET", "/get/analyze/default", null, "alice:alice");
    assertEquals(200, basic.statusCode());
    assertTrue(basic.body().contains("\"days\""), basic.body());

    // a session opened by POST /auth, then closed by /logout
    client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    // A fresh client with an empty cookie store, so no cookie from the Basic logins above can let
    // the requests below through.
    assertEquals(401, send("POST", "/auth", "user=bob&password=nope", null).statusCode());
    HttpResponse<String> auth = send("POST", "/auth", "user=bob&password=bob", null);
    assertEquals(200, auth.statusCode());
    assertTrue(auth.body().contains("bob"), auth.body());
    // After the successful POST /auth the request carries no header, so the session cookie alone
    // opens the route; after /logout the same request gets 401 again.
    assertEquals(200, send("GET", "/get/analyze/default", null, null).statusCode());
    send("GET", "/logout", null, null);
    assertEquals(401, send("GET", "/get/analyze/default", null, null).statusCode());
  }

  @Test
  @SuppressWarnings("unchecked")
  void gzipHeaderAndKerberosTicket() throws Exception {
    // a gzipped body says so in its header
    start(false);
    HttpResponse<byte[]> events = client.send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/get/events")).build(),
        HttpResponse.BodyHandlers.ofByteArray());
    assertEquals("gzip", events.headers().firstValue("Content-Encoding").orElse(null));
    // a gzip stream (else ZipException), whatever the service could write here without a warehouse
    new GZIPInputStream(new ByteArrayInputStream(events.body())).readAllBytes();
    // a plain answer says nothing of gzip
    HttpResponse<String> plain = send("GET", "/get/data/table/w.nosuch", null, null);
    // A missing Content-Encoding header maps to null; the body is given as the message should the
    // check fail.
    assertEquals(null, plain.headers().firstValue("Content-Encoding").orElse(null), plain.body());
    assertTrue(plain.body().startsWith("{"), plain.body());
    Web.stop();

    // under KERBEROS the token of a Negotiate header goes to Auth.loginUser: a ticket it knows opens the session
    try (ServerSocket s = new ServerSocket(0)) {
      // The server is brought up a second time on a new port through Web.get, which takes UI_PORT
      // from its override; the authentication property is set only around that call and cleared in
      // finally.
      port = s.getLocalPort();
    }
    ConfWebOptions.UI_PORT.setOverride(port);
    System.setProperty("hive.server2.authentication", "KERBEROS");
    try {
      Web.get();
    } finally {
      System.clearProperty("hive.server2.authentication");
    }
    // Reflection puts an entry into Auth's private static map husers, keyed by the Negotiate token
    // text, whose value is a User built through the nested class's one-String constructor.
    Field tickets = Auth.class.getDeclaredField("husers");
    tickets.setAccessible(true);
    Constructor<?> user = Class.forName("io.lornelix.admin.Auth$User").getDeclaredConstructor(String.class);
    user.setAccessible(true);
    ((Map<String, Object>) tickets.get(null)).put("a25vd24=", user.newInstance("carol"));
    HttpRequest.Builder get = HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/get/analyze/default"));
    // An unregistered token gets 401 while the registered one gets 200; the following header-less
    // request then passes on the cookie that the Negotiate login left in the client.
    assertEquals(401, client.send(get.copy().header("Authorization", "Negotiate Zm9yZ2Vk").build(), HttpResponse.BodyHandlers.ofString()).statusCode());
    assertEquals(200, client.send(get.copy().header("Authorization", "Negotiate a25vd24=").build(), HttpResponse.BodyHandlers.ofString()).statusCode());
    assertEquals(200, send("GET", "/get/analyze/default", null, null).statusCode());
  }
}
