package io.lornelix.server.net;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.ssl.SslContext;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.function.Consumer;

/**
 * Pipeline of a connection when the network options ask for TLS: the plain pipeline behind an
 * SslHandler, so inbound bytes are decrypted before the frame decoder reads them and outbound
 * frames are encrypted after the frame encoder has length-prefixed them.
 */
abstract class SslChannelInitializer extends ChannelInitializer<SocketChannel> {

    /** Builds the plain pipeline of a channel. */
    private final Consumer<SocketChannel> plainPipeline;
    /** Makes one SslHandler per channel. */
    private final SslContext sslContext;

    SslChannelInitializer(Consumer<SocketChannel> plainPipeline, SslContext sslContext) {
        this.plainPipeline = plainPipeline;
        this.sslContext = sslContext;
    }

    @Override
    protected void initChannel(SocketChannel channel) {
        plainPipeline.accept(channel);
        // An SslHandler keeps per-connection state, so each channel gets a new one, first in the
        // pipeline so it sees the raw bytes.
        if (!sslContext.isClient()) {
            channel.pipeline().addFirst("ssl", sslContext.newHandler(channel.alloc()));
            return;
        }
        // An outgoing channel is not connected yet: its handler is made at connect, with the peer's
        // host, so that the server certificate is checked against that host.
        channel.pipeline().addFirst("ssl", new ChannelOutboundHandlerAdapter() {
            @Override
            public void connect(ChannelHandlerContext ctx, SocketAddress remoteAddress, SocketAddress localAddress,
                    ChannelPromise promise) {
                InetSocketAddress peer = (InetSocketAddress) remoteAddress;
                ctx.pipeline().replace(this, "ssl", sslContext.newHandler(ctx.alloc(), peer.getHostString(), peer.getPort()));
                ctx.connect(remoteAddress, localAddress, promise);
            }
        });
    }
}
