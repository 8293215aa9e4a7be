/*
 * Abstracts the Netty transport choice as an event loop group factory plus the server and client
 * socket channel classes that belong with it.
 */
package io.lornelix.server.net;

import io.netty.channel.EventLoopGroup;
import io.netty.channel.socket.ServerSocketChannel;
import io.netty.channel.socket.SocketChannel;

import java.util.concurrent.ThreadFactory;

interface Transport {
    EventLoopGroup buildEventLoopGroup(int nThreads, ThreadFactory threadFactory);

    Class<? extends ServerSocketChannel> getServerSocketChannel();

    Class<? extends SocketChannel> getSocketChannel();
}
