package io.lornelix.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.lornelix.monitor.authentication.NoAuthentication;

import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The monitor answers its routes over HTTP, openly or behind authentication.
 */
class WebTest {

  private HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
  private int port;

  @AfterEach
  void stop() {
    Web.stop();
  }

  private void start(boolean authOn) throws Exception {
    try (ServerSocket s = new ServerSocket(0)) {
      port = s.getLocalPort();
    }
    // NoAuthentication accepts a user whose password is its name.
    Web.start(port, authOn, new NoAuthentication());
  }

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
    assertTrue(login.body().replace(" ", "").contains("\"auth\":false"), login.body());
    HttpResponse<String> defaults = send("GET", "/get/analyze/default", null, null);
    assertEquals(200, defaults.statusCode());
    assertTrue(defaults.body().contains("\"days\""), defaults.body());
  }

  @Test
  void needsAuthenticationWhenOn() throws Exception {
    start(true);
    assertTrue(send("GET", "/login", null, null).body().replace(" ", "").contains("\"auth\":true"));
    assertEquals(401, send("GET", "/get/analyze/default", null, null).statusCode());
    assertEquals(401, send("GET", "/get/analyze/default", null, "alice:wrong").statusCode());
    HttpResponse<String> basic = send("GET", "/get/analyze/default", null, "alice:alice");
    assertEquals(200, basic.statusCode());
    assertTrue(basic.body().contains("\"days\""), basic.body());

    // a session opened by POST /auth, then closed by /logout
    client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    assertEquals(401, send("POST", "/auth", "user=bob&password=nope", null).statusCode());
    HttpResponse<String> auth = send("POST", "/auth", "user=bob&password=bob", null);
    assertEquals(200, auth.statusCode());
    assertTrue(auth.body().contains("bob"), auth.body());
    assertEquals(200, send("GET", "/get/analyze/default", null, null).statusCode());
    send("GET", "/logout", null, null);
    assertEquals(401, send("GET", "/get/analyze/default", null, null).statusCode());
  }
}
