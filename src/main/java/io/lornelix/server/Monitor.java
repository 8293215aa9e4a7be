/*
 * Singleton that logs node state periodically on a Timer: start schedules logState every MONITOR
 * milliseconds, stop cancels the timer, and restart applies a changed interval. On each run, two
 * monitoring flags choose what logState prints: one for loading counters, one for request, query
 * and limit-checker states.
 */
package io.lornelix.server;

import io.lornelix.conf.ConfMonitoringOptions;
import io.lornelix.conf.ConfOtherOptions;
import io.lornelix.metric.MetricFactory;
import io.lornelix.server.query.Queries;

import java.util.Timer;
import java.util.TimerTask;

public class Monitor {

    /**
     * Null while stopped; start does nothing while a timer exists, which is why restart stops
     * first.
     */
    private Timer monitor;

    private Monitor() {

    }

    public static Monitor getInstance() {
        return Monitor.MonitorHolder.INSTANCE;
    }


    private static class MonitorHolder {

        private static final Monitor INSTANCE = new Monitor();
    }

    public void stop() {
        if (monitor != null) {
            monitor.cancel();
            monitor = null;
        }
    }

    public void start() {
        int time = ConfOtherOptions.MONITOR.getInt();
        // A zero or negative interval leaves monitoring off; the first log comes after one
        // interval, not at once.
        if (monitor == null && time > 0) {
            monitor = new Timer();
            monitor.schedule(new TimerTask() {
                @Override
                public void run() {
                    logState();
                }
            }, time, time);
        }
    }

    public void logState() {
        if (ConfMonitoringOptions.PRINT_LOAD_METRICS.getBoolean()) {
            MonitorLoading.getInstance().dump();
        }
        if (ConfMonitoringOptions.PRINT_REQUEST_STATES.getBoolean()) {
            Master.logState();
            Queries.logState();
            MetricFactory.getGlobalLimitChecker().logState();
        }
    }

    public void restart() {
        stop();
        start();
    }
}
