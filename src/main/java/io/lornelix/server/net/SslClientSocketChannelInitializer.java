package io.lornelix.server.net;

import io.lornelix.server.net.handler.MessageHandler;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.ssl.SslContext;

/**
 * Pipeline of an outgoing connection when the network options ask for TLS: the plain client
 * pipeline behind an SslHandler, which starts the handshake once the channel is connected.
 */
class SslClientSocketChannelInitializer extends ClientSocketChannelInitializer {

    /** Client context; it trusts any certificate when SSL_ALLOW_INSECURE_TRUST_MANAGER is set. */
    private final SslContext sslContext;

    SslClientSocketChannelInitializer(MessageHandler messageHandler, SslContext sslContext) {
        super(messageHandler);
        this.sslContext = sslContext;
    }

    @Override
    protected void initChannel(SocketChannel channel) {
        super.initChannel(channel);
        // A new SslHandler per channel, first in the pipeline so it sees the raw bytes.
        channel.pipeline().addFirst("ssl", sslContext.newHandler(channel.alloc()));
    }
}
