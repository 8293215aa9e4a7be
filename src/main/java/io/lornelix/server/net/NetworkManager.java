/*
 * Acts as the singleton owner of the Netty transport. It picks the transport from configuration,
 * builds a one-thread acceptor group and a worker group shared by the server and client
 * bootstraps, and registers every message handler found by classpath scanning with
 * MessageDispatcher. Both bootstraps use the dispatcher as the final message handler and add TLS
 * when SSL_ENABLE is set. startListening and stopListening bind and close the server channel under
 * a lock, and openChannel and openChannelOrFail connect outbound. A setup failure is logged and
 * thrown unchecked, which surfaces as a class initialization error on first use.
 */
package io.lornelix.server.net;

import io.lornelix.conf.ConfBaseOptions;
import io.lornelix.conf.ConfNetworkOptions;
import io.lornelix.server.net.annotation.Constants;
import io.lornelix.server.net.annotation.NetMessageHandlers;
import io.lornelix.server.net.annotation.RequestNetMessageHandlers;
import io.lornelix.server.net.handler.MessageDispatcher;
import io.lornelix.server.net.handler.MessageHandler;
import io.lornelix.util.ClassPathUtil;
import io.lornelix.util.NamedThreadFactory;
import io.github.classgraph.ClassInfo;
import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.util.InsecureTrustManagerFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Set;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NetworkManager {
    private static final Logger LOGGER = LogManager.getLogger(NetworkManager.class);
    private static final ThreadFactory ACCEPTOR_GROUP_THREAD_FACTORY = new NamedThreadFactory("NetAcceptor");
    private static final ThreadFactory WORKER_GROUP_THREAD_FACTORY = new NamedThreadFactory("NetWorker");
    /**
     * Static fields initialize in textual order, so INSTANCE must stay below LOGGER and the thread
     * factories. If it were moved above them, they would still be null while the constructor runs.
     */
    private static final NetworkManager INSTANCE = new NetworkManager();

    private final Lock lock = new ReentrantLock();
    private final Transport transport;
    private final EventLoopGroup acceptorGroup;
    private final EventLoopGroup workerGroup;
    private final ServerBootstrap serverBootstrap;
    private final Bootstrap clientBootstrap;
    /**
     * This field is null whenever the server is not bound, and it is read and written only under
     * lock.
     */
    private Channel boundChannel;

    private NetworkManager() {
        try {
            transport = resolveTransport();
            acceptorGroup = transport.buildEventLoopGroup(1, ACCEPTOR_GROUP_THREAD_FACTORY);
            // One worker group serves both connections accepted by the server and connections
            // opened by the client bootstrap.
            workerGroup = transport.buildEventLoopGroup(0, WORKER_GROUP_THREAD_FACTORY);
            serverBootstrap = setupServerBootstrap();
            clientBootstrap = setupClientBootstrap();
            setupMessageHandlers();
        } catch (UnrecoverableKeyException | CertificateException | KeyStoreException | IOException | NoSuchAlgorithmException e) {
            LOGGER.fatal("Cannot properly initialize network manager, server will not function properly until the error is fixed !", e);
            throw new RuntimeException(e);
        }
    }

    private static void setupMessageHandlers() {
        MessageDispatcher messageDispatcher = MessageDispatcher.instance();
        // The scan result is reused for both handler factories, so the classpath is scanned only
        // once per construction.
        Set<ClassInfo> subclasses = ClassPathUtil.subclasses(Constants.JAVA_PACKAGES_TO_INSPECT);
        NetMessageHandlers.createMessageHandlers(subclasses).forEach(messageDispatcher::setHandler);
        RequestNetMessageHandlers.createMessageHandlers(subclasses).forEach(messageDispatcher::setHandler);
    }

    public static NetworkManager instance() {
        return INSTANCE;
    }

    private static Transport resolveTransport() {
        String transport = ConfNetworkOptions.TRANSPORT.getString();
        try {
            // valueOf needs the exact, case-sensitive enum constant name. For example, "nio" fails
            // and falls back to NIO with a warning.
            return TransportType.valueOf(transport);
        } catch (IllegalArgumentException e) {
            LOGGER.warn("Unable to resolve transport type for value: '{}', fallback to default transport: NIO", transport, e);
            return TransportType.NIO;
        }
    }

    private ServerBootstrap setupServerBootstrap() throws UnrecoverableKeyException, CertificateException, KeyStoreException, IOException, NoSuchAlgorithmException {
        MessageHandler messageHandler = MessageDispatcher.instance();
        // The acceptor group accepts connections and hands each accepted child channel to the
        // worker group. The child initializer builds that child's pipeline.
        return new ServerBootstrap()
                .group(acceptorGroup, workerGroup)
                .channel(transport.getServerSocketChannel())
                .childHandler(buildServerSocketChannelInitializer(messageHandler));
    }

    private static ChannelInitializer<SocketChannel> buildServerSocketChannelInitializer(MessageHandler messageHandler) throws KeyStoreException, IOException, CertificateException, NoSuchAlgorithmException, UnrecoverableKeyException {
        if (!ConfNetworkOptions.SSL_ENABLE.getBoolean()) {
            return new ServerSocketChannelInitializer(messageHandler);
        }

        LOGGER.info("Initializing SSL layer for server-sockets");
        String password = ConfNetworkOptions.SSL_KEY_STORE_PASSWORD.getString();
        KeyStore keyStore = KeyStore.getInstance(ConfNetworkOptions.SSL_KEY_STORE_TYPE.getString());
        // The same password opens the keystore here and recovers the private key at init below. A
        // wrong password surfaces as an IOException or UnrecoverableKeyException, both caught in
        // the constructor. The file stream is closed even when load fails.
        try (InputStream inputStream = new FileInputStream(ConfNetworkOptions.SSL_KEY_STORE_PATH.getString())) {
            keyStore.load(inputStream, password.toCharArray());
        }

        String keyManagerFactoryAlgorithm = ConfNetworkOptions.SSL_KEY_MANAGER_FACTORY_ALGORITHM.getString();
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(keyManagerFactoryAlgorithm);
        keyManagerFactory.init(keyStore, password.toCharArray());

        // Only the server's key material is configured. No trust manager is set, so client
        // certificates are not requested under the builder's default client-auth mode.
        SslContext sslContext = SslContextBuilder.forServer(keyManagerFactory).build();

        return new SslServerSocketChannelInitializer(messageHandler, sslContext);
    }

    private Bootstrap setupClientBootstrap() throws SSLException {
        MessageHandler messageHandler = MessageDispatcher.instance();
        return new Bootstrap()
                .group(workerGroup)
                .channel(transport.getSocketChannel())
                .option(ChannelOption.TCP_NODELAY, ConfNetworkOptions.TCP_NODELAY.getBoolean())
                .option(ChannelOption.SO_KEEPALIVE, ConfNetworkOptions.SO_KEEPALIVE.getBoolean())
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, ConfNetworkOptions.CONNECTION_TIMEOUT_MILLIS.getInt())
                .handler(buildClientSocketChannelInitializer(messageHandler));
    }

    private static ChannelInitializer<SocketChannel> buildClientSocketChannelInitializer(MessageHandler messageHandler) throws SSLException {
        if (!ConfNetworkOptions.SSL_ENABLE.getBoolean()) {
            return new ClientSocketChannelInitializer(messageHandler);
        }

        LOGGER.info("Initializing SSL layer for client-sockets");
        SslContextBuilder sslContextBuilder = SslContextBuilder.forClient();
        // With this flag set, server certificates are accepted without any verification. Otherwise
        // the builder's default JDK trust store applies together with the hostname check below.
        if (ConfNetworkOptions.SSL_ALLOW_INSECURE_TRUST_MANAGER.getBoolean()) {
            sslContextBuilder.trustManager(InsecureTrustManagerFactory.INSTANCE);
        } else {
            // The peer's certificate must be issued to the host it is reached by.
            sslContextBuilder.endpointIdentificationAlgorithm("HTTPS");
        }

        return new SslClientSocketChannelInitializer(messageHandler, sslContextBuilder.build());
    }

    public void startListening() throws NetworkManagerException {
        // The port is read before locking, and a second call while already bound binds nothing.
        int port = ConfBaseOptions.NODE_PORT.getInt();
        lock.lock();
        try {
            if (null != boundChannel) {
                LOGGER.debug("Already started, skip start process");
                return;
            }

            LOGGER.info("Start listening on port: {} with transport: {}", port, transport);
            // await does not throw when binding fails, so success must be checked explicitly. On
            // failure boundChannel stays null, which lets a later call try again.
            ChannelFuture future = serverBootstrap.bind(port).await();
            if (!future.isSuccess()) {
                throw new NetworkManagerException("Failed to listen on port " + port, future.cause());
            }
            boundChannel = future.channel();
            LOGGER.info("Server listening on port {}.", port);
        } catch (InterruptedException e) {
            // Catching InterruptedException clears the thread's interrupt flag, so it is set again
            // before wrapping, letting callers still see the interruption.
            Thread.currentThread().interrupt();
            throw new NetworkManagerException("Unexpected interruption while starting to listen on port " + port, e);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Calling this when not listening is a no-op. If closing fails, the throw skips clearing
     * boundChannel, so a later call retries the close.
     */
    public void stopListening() throws NetworkManagerException {
        lock.lock();
        try {
            if (null != boundChannel) {
                LOGGER.info("Stop listening channel");
                ChannelFuture future = boundChannel.close().await();
                if (!future.isSuccess()) {
                    throw new NetworkManagerException("Failed to stop listening", future.cause());
                }
            }
            boundChannel = null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new NetworkManagerException("Unexpected interruption while stopping to listen", e);
        } finally {
            lock.unlock();
        }
    }

    /**
     * This returns at once with a pending future. The caller must check it before using the
     * channel.
     */
    public ChannelFuture openChannel(String host, int port) {
        return clientBootstrap.connect(host, port);
    }

    /**
     * Blocks the calling thread until the connection succeeds, fails or hits
     * CONNECT_TIMEOUT_MILLIS. Calling it from a Netty event-loop thread makes await throw
     * BlockingOperationException.
     */
    public Channel openChannelOrFail(String host, int port) throws NetworkManagerException {
        try {
            ChannelFuture future = openChannel(host, port).await();
            if (!future.isSuccess()) {
                throw new NetworkManagerException("Failed to open a channel to " + host + ':' + port, future.cause());
            }
            return future.channel();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new NetworkManagerException("Unexpected interruption while opening a channel to " + host + ':' + port, e);
        }
    }
}
