/*
 * Process-wide singleton that starts ping monitoring per channel, routes ping replies to their
 * monitor by id, and schedules the monitors' tasks. All first-ping, ping and timeout tasks run on
 * one named scheduler thread, so they run one at a time. Each delay is read from configuration, in
 * seconds, when the task is scheduled. Monitors stay in a concurrent map, keyed by a random UUID
 * string, from startPingMonitoring until stop removes them.
 */
package io.lornelix.server.net.ping;

import io.lornelix.conf.ConfNetworkOptions;
import io.lornelix.util.NamedThreadFactory;
import io.netty.channel.Channel;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class PingService {
    private static final ThreadFactory THREAD_FACTORY = new NamedThreadFactory("PingService");
    /**
     * This must follow THREAD_FACTORY: static fields initialise in textual order, and building the
     * instance creates the executor from THREAD_FACTORY, which would still be null otherwise.
     */
    private static final PingService INSTANCE = new PingService();

    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(THREAD_FACTORY);
    private final Map<String, PingMonitor> pingMonitors = new ConcurrentHashMap<>();

    private PingService() {
    }

    public static PingService instance() {
        return INSTANCE;
    }

    public void startPingMonitoring(Channel channel) {
        String pingMonitorId = UUID.randomUUID().toString();
        PingMonitor pingMonitor = new PingMonitor(this, channel, pingMonitorId);
        // The monitor is registered before start, so it can be found by id before any ping
        // carrying that id is sent.
        pingMonitors.put(pingMonitorId, pingMonitor);
        pingMonitor.start();
    }

    public void pingResponseReceived(String pingMonitorId) {
        PingMonitor pingMonitor = pingMonitors.get(pingMonitorId);
        // Replies for an unknown id, or for a monitor that has already stopped and unregistered,
        // are ignored.
        if (null != pingMonitor) {
            pingMonitor.responseReceived();
        }
    }

    void unRegisterPingMonitor(String pingMonitorId) {
        pingMonitors.remove(pingMonitorId);
    }

    ScheduledFuture<?> scheduleFirstPing(PingMonitor pingMonitor) {
        long delay = ConfNetworkOptions.FIRST_PING_DELAY_SEC.getLong();
        return executor.schedule(pingMonitor::sendPing, delay, TimeUnit.SECONDS);
    }

    ScheduledFuture<?> schedulePing(PingMonitor pingMonitor) {
        // The interval counts from when the previous reply arrived, not from when the previous
        // ping was sent.
        long delay = ConfNetworkOptions.PING_INTERVAL_SEC.getLong();
        return executor.schedule(pingMonitor::sendPing, delay, TimeUnit.SECONDS);
    }

    ScheduledFuture<?> scheduleTimeout(PingMonitor pingMonitor) {
        long delay = ConfNetworkOptions.PING_TIMEOUT_SEC.getLong();
        return executor.schedule(pingMonitor::timeout, delay, TimeUnit.SECONDS);
    }
}
