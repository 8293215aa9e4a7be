package io.lornelix.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.lornelix.conf.CommunicationConfiguration;
import io.lornelix.conf.ConfBaseOptions;
import io.lornelix.file.IO;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class NodeServerTest {

  private static int port;

  @BeforeAll
  static void listen() throws IOException {
    port = NodeServer.startAdminListener(0);
  }

  @AfterAll
  static void close() {
    NodeServer.closeAdminListener();
  }

  private static DataInputStream send(Socket socket, String key, String command) throws IOException {
    DataOutputStream out = new DataOutputStream(socket.getOutputStream());
    IO.save(out, key);
    IO.save(out, command);
    out.flush();
    return new DataInputStream(new BufferedInputStream(socket.getInputStream()));
  }

  @Test
  void adminCommandAnswered() throws IOException {
    try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
      DataInputStream in = send(socket, CommunicationConfiguration.key(), "VERSION");
      assertEquals(Cluster.readProductVersion(), IO.loadString(in));
    }
    try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
      DataInputStream in = send(socket, CommunicationConfiguration.key(), "GC_INFO");
      assertEquals(NodeServer.gcInfos().size(), IO.loadStrings(in).length);
    }
    // Another key (another version of the product) gets no answer: the node closes the connection, possibly
    // before the command is written or read, which the client sees as a broken pipe or a reset.
    try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
      DataInputStream in = send(socket, "wrong-key", "VERSION");
      assertEquals(-1, in.read());
    } catch (SocketException e) {
      // closed without an answer
    }
  }

  @Test
  void nodeAddressIsTheLocalConfiguredNode() {
    int port = ConfBaseOptions.NODE_PORT.getInt();
    assertEquals("localhost:" + port, NodeServer.findNodeAddress(new String[]{"unknown-host.invalid", "localhost"}));
    assertEquals("localhost:" + port, NodeServer.findNodeAddress(new String[]{"localhost:" + (port + 7), "localhost:" + port}));
    assertThrows(IllegalStateException.class, () -> NodeServer.findNodeAddress(new String[]{"unknown-host.invalid"}));
    assertThrows(IllegalStateException.class, () -> NodeServer.findNodeAddress(new String[0]));
  }

  @Test
  void dynamicModeNodeTakesHostAndPrimaryFromArguments() {
    int port = ConfBaseOptions.NODE_PORT.getInt();
    String[] args = {"--yarn", "--host", "host-b", "--attach", "host-a"};
    assertArrayEquals(new String[]{"host-b:" + port, "host-a:" + port}, NodeServer.startAddresses(new String[0], args));
    // Configured nodes win over the arguments; without them no node is configured.
    assertArrayEquals(new String[]{"localhost:" + port, "localhost:" + port}, NodeServer.startAddresses(new String[]{"localhost"}, args));
    assertThrows(IllegalStateException.class, () -> NodeServer.startAddresses(new String[0], new String[0]));
  }
}
