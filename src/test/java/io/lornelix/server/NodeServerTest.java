/*
 * Opens the node's admin listener on a free port once for the class and closes it at the end.
 * Admin commands go over a plain socket as a key string then a command string, and answers are
 * read with IO's load methods; a wrong key gets the connection closed with no answer. Other cases
 * check how NodeServer picks this node's address from the configured list and from dynamic-mode
 * arguments, and, in a separate class loader, that the default partition count multiplies cores by
 * the number of configured nodes.
 */
package io.lornelix.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.lornelix.conf.CommunicationConfiguration;
import io.lornelix.conf.ConfBaseOptions;
import io.lornelix.conf.ConfStorageOptions;
import io.lornelix.conf.ConfigurationProperties;
import io.lornelix.file.IO;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NodeServerTest {

  private static int port;

  @BeforeAll
  static void listen() throws IOException {
    // Port 0 lets the listener take any free port; the port it returns is the one every case
    // connects to.
    port = NodeServer.startAdminListener(0);
  }

  @AfterAll
  static void close() {
    NodeServer.closeAdminListener();
  }

  /**
   * Writes the key then the command with IO.save and flushes, so the node has both before the
   * caller reads; the reply stream wraps the same socket's input, buffered.
   */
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
      // The VERSION answer is one string equal to the product version read locally.
      assertEquals(Cluster.readProductVersion(), IO.loadString(in));
    }
    try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
      DataInputStream in = send(socket, CommunicationConfiguration.key(), "GC_INFO");
      // GC_INFO answers with an array of strings, one per entry of NodeServer.gcInfos().
      assertEquals(NodeServer.gcInfos().size(), IO.loadStrings(in).length);
    }
    // Another key (another version of the product) gets no answer: the node closes the connection, possibly
    // before the command is written or read, which the client sees as a broken pipe or a reset.
    try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
      DataInputStream in = send(socket, "wrong-key", "VERSION");
      // read() returns -1 once the node has closed the connection without writing anything.
      assertEquals(-1, in.read());
    } catch (SocketException e) {
      // closed without an answer
    }
  }

  @Test
  void nodeAddressIsTheLocalConfiguredNode() {
    int port = ConfBaseOptions.NODE_PORT.getInt();
    // An unresolvable host is skipped, and a bare host takes NODE_PORT. An entry at NODE_PORT + 7
    // does not match this node, so the second entry wins. No match, or an empty list, throws
    // IllegalStateException.
    assertEquals("localhost:" + port, NodeServer.findNodeAddress(new String[]{"unknown-host.invalid", "localhost"}));
    assertEquals("localhost:" + port, NodeServer.findNodeAddress(new String[]{"localhost:" + (port + 7), "localhost:" + port}));
    assertThrows(IllegalStateException.class, () -> NodeServer.findNodeAddress(new String[]{"unknown-host.invalid"}));
    assertThrows(IllegalStateException.class, () -> NodeServer.findNodeAddress(new String[0]));
  }

  @Test
  void dynamicModeNodeTakesHostAndPrimaryFromArguments() {
    int port = ConfBaseOptions.NODE_PORT.getInt();
    String[] args = {"--yarn", "--host", "host-b", "--attach", "host-a"};
    // With no configured nodes, the --host value becomes this node's address and the --attach
    // value the primary's, each with NODE_PORT appended.
    assertArrayEquals(new String[]{"host-b:" + port, "host-a:" + port}, NodeServer.startAddresses(new String[0], args));
    // Configured nodes win over the arguments.
    assertArrayEquals(new String[]{"localhost:" + port, "localhost:" + port}, NodeServer.startAddresses(new String[]{"localhost"}, args));
  }

  /**
   * The default of partitions (cores × nodes.requested) counts the configured nodes: the start is
   * run in a class loader of its own, so the options are read afresh. No configured node is this
   * one, so the start ends once the options are read.
   */
  @Test
  void partitionsCountTheConfiguredNodes(@TempDir Path dir) throws Exception {
    // Every class path entry becomes a URL, so the product classes are loaded again under a loader
    // whose parent is the platform loader. Their static configuration is then a new copy, and the
    // properties set below reach only that copy, not the classes of this JVM's other cases.
    List<URL> urls = new ArrayList<>();
    for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
      urls.add(Paths.get(entry).toUri().toURL());
    }
    try (URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader())) {
      Properties conf = (Properties) loader.loadClass(ConfigurationProperties.class.getName()).getMethod("getProperties").invoke(null);
      conf.setProperty("cores", "3");
      int port = Integer.parseInt(conf.getProperty("node.port"));
      // Two nodes on ports other than node.port, so neither is this node and startServerBack
      // throws IllegalStateException after the options are read.
      conf.setProperty("nodes", "localhost:" + (port + 2) + ",localhost:" + (port + 4));
      // The paths the start may write to are moved under the temporary directory.
      for (String key : new String[]{"warehouse", "server.root-temporary-path", "log.dir", "hive.log.dir", "history.dir"}) {
        conf.setProperty(key, dir.resolve(key).toString());
      }
      InvocationTargetException e = assertThrows(InvocationTargetException.class,
          () -> loader.loadClass(NodeServer.class.getName()).getMethod("startServerBack", String[].class).invoke(null, (Object) new String[0]));
      assertTrue(e.getCause() instanceof IllegalStateException, e.getCause().toString());
      Object partitions = loader.loadClass(ConfStorageOptions.class.getName()).getField("PARTITIONS").get(null);
      // 3 cores times 2 configured nodes gives 6.
      assertEquals(6, partitions.getClass().getMethod("getInt").invoke(partitions));
    }
  }
}
