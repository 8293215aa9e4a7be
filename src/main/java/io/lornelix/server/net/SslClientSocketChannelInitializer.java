package io.lornelix.server.net;

import io.lornelix.server.net.handler.MessageHandler;
import io.netty.handler.ssl.SslContext;

/**
 * Pipeline of an outgoing connection when the network options ask for TLS: the plain client
 * pipeline behind an SslHandler, which starts the handshake once the channel is connected.
 */
class SslClientSocketChannelInitializer extends SslChannelInitializer {

    /**
     * @param sslContext client context; it trusts any certificate when
     *        SSL_ALLOW_INSECURE_TRUST_MANAGER is set
     */
    SslClientSocketChannelInitializer(MessageHandler messageHandler, SslContext sslContext) {
        super(new ClientSocketChannelInitializer(messageHandler)::initChannel, sslContext);
    }
}
