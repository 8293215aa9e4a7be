/*
 * Measures round-trip time for one channel by repeating a cycle of sending a ping, waiting for the
 * reply or a timeout, and scheduling the next ping. PingService owns the scheduler thread and the
 * registry, and the monitor calls back into it for each step and to unregister itself. start
 * schedules the first sendPing. sendPing arms the timeout and then sends the request carrying the
 * monitor's id. responseReceived cancels the timeout, records the elapsed nanoseconds and
 * schedules the next ping. timeout closes the channel and stops the monitor.
 */
package io.lornelix.server.net.ping;

import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.message.PingRequest;
import io.netty.channel.Channel;

import java.util.concurrent.ScheduledFuture;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class PingMonitor {
    private static final Logger LOGGER = LogManager.getLogger(PingMonitor.class);

    private final PingService pingService;
    private final Channel channel;
    private final String id;

    private ScheduledFuture<?> futureTimeout;
    private ScheduledFuture<?> futurePing;
    /**
     * A value of -1 means nothing has been measured yet; both fields hold System.nanoTime-based
     * values, not milliseconds.
     */
    private long pingSentTime = -1L;
    private long lastPingValue = -1L;
    /**
     * Set by stop, so a timeout task that runs after stop has already cancelled everything returns
     * without closing the channel again.
     */
    private boolean stopped = false;

    PingMonitor(PingService pingService, Channel channel, String id) {
        this.pingService = pingService;
        this.channel = channel;
        this.id = id;
    }

    long lastPingValue() {
        return lastPingValue;
    }

    void start() {
        this.futurePing = pingService.scheduleFirstPing(this);
    }

    void sendPing() {
        pingSentTime = System.nanoTime();
        // The timeout is armed before the request goes out, so a fast reply already finds a future
        // to cancel.
        futureTimeout = pingService.scheduleTimeout(this);

        PingRequest pingRequest = PingRequest.newBuilder().setPayload(id).build();
        NetworkService.instance().send(channel, pingRequest);
    }

    void responseReceived() {
        cancelFutureTimeout();
        // For example, a ping sent at 1_000_000 ns and answered at 4_000_000 ns stores 3_000_000
        // ns, which is 3 ms.
        lastPingValue = System.nanoTime() - pingSentTime;

        futurePing = pingService.schedulePing(this);
    }

    void timeout() {
        if (stopped) {
            return;
        }
        if (channel.isOpen()) {
            LOGGER.warn("No ping response received in time, closing channel: {}, ", channel);
            channel.close();
        }
        // stop runs even when the channel was already closed, so pending futures are cancelled and
        // the id is removed from the registry.
        stop();
    }

    void stop() {
        stopped = true;
        cancelFutureTimeout();
        cancelFuturePing();
        pingService.unRegisterPingMonitor(id);
    }

    private void cancelFutureTimeout() {
        ScheduledFuture<?> futureTimeout = this.futureTimeout;
        if (null != futureTimeout) {
            futureTimeout.cancel(false);
            this.futureTimeout = null;
        }
    }

    private void cancelFuturePing() {
        ScheduledFuture<?> futurePing = this.futurePing;
        if (null != futurePing) {
            futurePing.cancel(false);
            this.futurePing = null;
        }
    }
}
