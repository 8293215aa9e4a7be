/*
 * Lazily created singleton that runs a periodic heartbeat on a java.util.Timer. start uses the
 * HEARTBEAT option, in milliseconds, as both first delay and period. Each tick calls
 * HeartbeatOperationManager only while the cluster status says running.
 */
package io.lornelix.server;

import io.lornelix.conf.ConfOtherOptions;

import java.util.Timer;
import java.util.TimerTask;

public class HeartBeat {
    private Timer heartbeat;

    private HeartBeat() {
    }

    public static HeartBeat getInstance() {
        return HeartBeatHolder.INSTANCE;
    }

    public void stop() {
        if (heartbeat != null) {
            heartbeat.cancel();
            heartbeat = null;
        }
    }

    public void start() {
        int time = ConfOtherOptions.HEARTBEAT.getInt();
        // A value of zero or less disables the heartbeat; starting twice without stop does
        // nothing, so restart stops first to apply a changed value.
        if (heartbeat != null || time <= 0) {
            // already started or heartbeat disabled
            return;
        }
        heartbeat = new Timer();
        heartbeat.schedule(new TimerTask() {
            @Override
            public void run() {
                if (Cluster.getInstance().getStatus().isRunning()) {
                    HeartbeatOperationManager.execute();
                }
            }
        }, time, time);
    }

    public void restart() {
        stop();
        start();
    }

    /**
     * The holder class loads, and so creates the instance, on the first getInstance call.
     */
    private static class HeartBeatHolder {
        private static final HeartBeat INSTANCE = new HeartBeat();
    }
}
