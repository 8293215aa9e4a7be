/*
 * Supplies two Transport implementations as enum constants. NIO uses Java NIO selectors and runs
 * on any platform, and EPOLL uses Netty's native epoll transport, which is only available on
 * Linux. Each constant returns an event loop group and channel classes from the same family,
 * because Netty cannot register a channel on an event loop of another transport.
 */
package io.lornelix.server.net;

import io.netty.channel.EventLoopGroup;
import io.netty.channel.epoll.EpollEventLoopGroup;
import io.netty.channel.epoll.EpollServerSocketChannel;
import io.netty.channel.epoll.EpollSocketChannel;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.ServerSocketChannel;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.util.concurrent.ThreadFactory;

enum TransportType implements Transport {
    NIO {
        @Override
        public EventLoopGroup buildEventLoopGroup(int nThreads, ThreadFactory threadFactory) {
            // An nThreads of 0 makes Netty pick its default thread count.
            return new NioEventLoopGroup(nThreads, threadFactory);
        }

        @Override
        public Class<? extends ServerSocketChannel> getServerSocketChannel() {
            return NioServerSocketChannel.class;
        }

        @Override
        public Class<? extends SocketChannel> getSocketChannel() {
            return NioSocketChannel.class;
        }
    },
    EPOLL {
        @Override
        public EventLoopGroup buildEventLoopGroup(int nThreads, ThreadFactory threadFactory) {
            // Fails when the native epoll library cannot be loaded, so this constant only works
            // where epoll is available.
            return new EpollEventLoopGroup(nThreads, threadFactory);
        }

        @Override
        public Class<? extends ServerSocketChannel> getServerSocketChannel() {
            return EpollServerSocketChannel.class;
        }

        @Override
        public Class<? extends SocketChannel> getSocketChannel() {
            return EpollSocketChannel.class;
        }
    }
}
