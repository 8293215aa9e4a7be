/*
 * Creates plain or SSL server and client sockets for node-to-node traffic, choosing the kind once
 * from the NODE_SSL option when the single shared instance is first built. When SSL is on, the
 * constructor also sets the keystore location and password as JVM-wide system properties, which
 * the default SSL factories then read.
 */
package io.lornelix.server;

import io.lornelix.conf.ConfBaseOptions;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ServerSocketFactory;
import javax.net.SocketFactory;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;

/**
 * This manager creates sockets (ssl socket if SSL property is enable).
 *
 */
public class SocketManager {

    private boolean sslEnabled = false;

    private SocketManager() {
        /* Is SSL enabled ? */
        sslEnabled = ConfBaseOptions.NODE_SSL.getBoolean();
        if (sslEnabled) {
            // These properties are process-wide and only take effect if set before the default SSL
            // context is first initialised, since that context reads them once and is then reused.
            System.setProperty("javax.net.ssl.keyStore", ConfBaseOptions.NODE_SSL_LOCATION.getString());
            System.setProperty("javax.net.ssl.keyStorePassword", ConfBaseOptions.NODE_SSL_PASSWORD.getString());
        }
    }

    public static SocketManager getInstance() {
        return SocketManagerHolder.INSTANCE;
    }

    /**
     * Holder idiom: INSTANCE is built on the first getInstance call, and the JVM's class
     * initialisation makes that construction happen once even under concurrent calls.
     */
    private static class SocketManagerHolder {
        private static final SocketManager INSTANCE = new SocketManager();
    }

    public ServerSocket createServer(int port) throws IOException {

        if (sslEnabled) {
            /* Creating SSL ServerSocket */
            return SSLServerSocketFactory.getDefault().createServerSocket(port);

        }else {
            /* Creating normal ServerSocket */
            return ServerSocketFactory.getDefault().createServerSocket(port);
        }
    }

    public Socket createSocket(String host, int port) throws IOException {

        if (sslEnabled) {
            /* Creating SSL Socket */
            return SSLSocketFactory.getDefault().createSocket(host, port);
        }else {
            return SocketFactory.getDefault().createSocket(host, port);
        }
    }
}
