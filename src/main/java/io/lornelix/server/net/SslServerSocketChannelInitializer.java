package io.lornelix.server.net;

import io.lornelix.server.net.handler.MessageHandler;
import io.netty.handler.ssl.SslContext;

/**
 * Pipeline of an accepted connection when the network options ask for TLS: the plain server
 * pipeline behind an SslHandler.
 */
class SslServerSocketChannelInitializer extends SslChannelInitializer {

    /**
     * @param sslContext server context built from the configured key store
     */
    SslServerSocketChannelInitializer(MessageHandler messageHandler, SslContext sslContext) {
        super(new ServerSocketChannelInitializer(messageHandler)::initChannel, sslContext);
    }
}
