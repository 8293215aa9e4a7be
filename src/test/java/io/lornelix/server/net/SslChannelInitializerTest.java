/*
 * Checks that the SSL channel initializers make the client check the host name in the server
 * certificate. keyStore has keytool make a self-signed RSA key pair whose CN and DNS SAN name a
 * given host. handshake serves that key pair from a localhost server to a client that trusts
 * exactly that certificate. The test expects success only when the certificate names localhost.
 */
package io.lornelix.server.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.lornelix.server.net.handler.MessageHandler;
import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.SslHandler;
import io.netty.util.concurrent.Future;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SslChannelInitializerTest {

  @TempDir
  static Path dir;

  /** A node keystore made by keytool, its certificate issued to host. */
  private static KeyStore keyStore(String host) throws Exception {
    Path file = dir.resolve(host + ".p12");
    // The keytool from the running JVM is used, and inheritIO sends its output to the test log.
    // Each host gets its own file in the shared temporary directory, so the two calls do not
    // collide.
    Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
        "-genkeypair", "-alias", "node", "-keyalg", "RSA", "-dname", "CN=" + host, "-ext", "SAN=dns:" + host,
        "-storetype", "PKCS12", "-keystore", file.toString(), "-storepass", "secret").inheritIO().start();
    // A non-zero exit means no keystore was written, so the run fails here rather than later at
    // load.
    assertEquals(0, keytool.waitFor());
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (InputStream in = Files.newInputStream(file)) {
      keyStore.load(in, "secret".toCharArray());
    }
    return keyStore;
  }

  /**
   * Whether a client that trusts the certificate and checks host names, as the node network's
   * client does, ends its handshake with a server on localhost showing a certificate issued to host.
   */
  private static boolean handshake(String host) throws Exception {
    KeyStore keyStore = keyStore(host);
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(keyStore, "secret".toCharArray());
    // HTTPS endpoint identification makes the client compare the certificate's names with the host
    // it reaches, here localhost. This check is on top of trusting the certificate itself.
    SslContext client = SslContextBuilder.forClient().trustManager((X509Certificate) keyStore.getCertificate("node"))
        .endpointIdentificationAlgorithm("HTTPS").build();
    MessageHandler ignore = (context, nodeId, message) -> { };
    // One event loop thread serves both the server and the client channel.
    EventLoopGroup group = new NioEventLoopGroup(1);
    try {
      Channel server = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
          .childHandler(new SslServerSocketChannelInitializer(ignore, SslContextBuilder.forServer(keys).build()))
          .bind("localhost", 0).sync().channel();
      Channel channel = new Bootstrap().group(group).channel(NioSocketChannel.class)
          .handler(new SslClientSocketChannelInitializer(ignore, client))
          .connect("localhost", ((InetSocketAddress) server.localAddress()).getPort()).sync().channel();
      // The SslHandler in the client pipeline reports the handshake outcome. A timeout and a
      // failed handshake both give false.
      Future<Channel> handshake = channel.pipeline().get(SslHandler.class).handshakeFuture();
      return handshake.await(10, TimeUnit.SECONDS) && handshake.isSuccess();
    } finally {
      // Shutting the group down closes both channels, whether the handshake passed, failed or
      // threw.
      group.shutdownGracefully();
    }
  }

  @Test
  void theClientChecksTheServerCertificateAgainstTheHostItReaches() throws Exception {
    assertTrue(handshake("localhost"));
    // For otherhost the certificate is still trusted, but it names a host other than localhost, so
    // the handshake must fail.
    assertFalse(handshake("otherhost"));
  }
}
