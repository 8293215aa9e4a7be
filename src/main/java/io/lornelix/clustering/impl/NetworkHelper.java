/*
 * Sends one message to a peer given as "host:port" by opening a fresh channel through the shared
 * NetworkManager, writing the message once the connection completes and then closing the channel.
 * The second overload lets the caller watch the outcome: it gets the write future on success, or
 * the connect future when the connection fails.
 */
package io.lornelix.clustering.impl;

import io.lornelix.server.net.NetworkManager;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;

public class NetworkHelper {
  public static void sendMessage(String address, Object message) {
    // The address must hold a colon; "node1:7000" gives host "node1" and port 7000, while an
    // address without a port throws ArrayIndexOutOfBoundsException before any connection is tried.
    String[] addressSplit = address.split(":");
    final String host = addressSplit[0];
    final int port = Integer.parseInt(addressSplit[1]);

    NetworkManager.instance()
        .openChannel(host, port)
        .addListener(
            (ChannelFutureListener)
                future -> {
                  Channel channel = future.channel();
                  channel.writeAndFlush(message).addListener(ChannelFutureListener.CLOSE);
                });
  }

  public static void sendMessage(
      String address, Object message, ChannelFutureListener futureListener) {
    String[] addressSplit = address.split(":");
    final String host = addressSplit[0];
    final int port = Integer.parseInt(addressSplit[1]);

    NetworkManager.instance()
        .openChannel(host, port)
        .addListener(
            (ChannelFutureListener) future -> onConnected(future, message, futureListener));
  }

  private static void onConnected(
      ChannelFuture future, Object message, ChannelFutureListener futureListener) throws Exception {
    if (future.isSuccess()) {
      final Channel channel = future.channel();
      // The caller's listener is attached before CLOSE, and CLOSE shuts the channel once the write
      // completes, whether it succeeded or failed.
      channel.writeAndFlush(message).addListener(futureListener).addListener(ChannelFutureListener.CLOSE);
    } else {
      // On a failed connect no write happens, so the caller's listener receives the connect future
      // instead and must check isSuccess itself.
      futureListener.operationComplete(future);
    }
  }
}
