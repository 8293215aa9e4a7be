/*
 * Builds a Netty future listener that runs a callback when the future completes without success,
 * cancellation included.
 */
package io.lornelix.server.net.utils;

import io.netty.channel.ChannelFutureListener;

public final class ChannelFutureUtils {

    private ChannelFutureUtils() {
    }

    public static ChannelFutureListener doOnError(Runnable runnable) {
        return future -> {
            if (!future.isSuccess()) {
                runnable.run();
            }
        };
    }
}
