package io.lornelix.server.net;

import io.lornelix.server.net.handler.MessageHandler;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.ssl.SslContext;

/**
 * Pipeline of an accepted connection when the network options ask for TLS: the plain server
 * pipeline behind an SslHandler, so inbound bytes are decrypted before the frame decoder reads
 * them and outbound frames are encrypted after the frame encoder has length-prefixed them.
 */
class SslServerSocketChannelInitializer extends ServerSocketChannelInitializer {

    /** Server context built from the configured key store; it makes one SslHandler per channel. */
    private final SslContext sslContext;

    SslServerSocketChannelInitializer(MessageHandler messageHandler, SslContext sslContext) {
        super(messageHandler);
        this.sslContext = sslContext;
    }

    @Override
    protected void initChannel(SocketChannel channel) {
        super.initChannel(channel);
        // An SslHandler keeps per-connection state, so each channel gets a new one, at the head.
        channel.pipeline().addFirst("ssl", sslContext.newHandler(channel.alloc()));
    }
}
