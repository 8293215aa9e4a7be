/*
 * Process-wide counters of rows sent and inserted during loading, with accumulated nanosecond
 * times. addSend and addInsert update them atomically from any thread, and dump logs the totals
 * and averages.
 */
package io.lornelix.server;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Counter for loading (lines sent + inserted)
 */
public class MonitorLoading {

    private static final Logger LOGGER = LogManager.getLogger(MonitorLoading.class);

    /**
     * Row counters start at 1, so dump never divides by zero; the logged counts include that
     * initial 1.
     */
    private final AtomicInteger rowSend = new AtomicInteger(1);

    private final AtomicLong sendTime = new AtomicLong(0);

    private final AtomicLong extractTime = new AtomicLong(0);

    private final AtomicInteger rowInserted = new AtomicInteger(1);

    private final AtomicLong insertTime = new AtomicLong(0);

    private MonitorLoading() {
    }

    public static MonitorLoading getInstance() {
        return MonitorLoading.MonitorLoadingHolder.INSTANCE;
    }


    private static class MonitorLoadingHolder {

        private static final MonitorLoading INSTANCE = new MonitorLoading();
    }

    /**
     * Both arguments are nanosecond durations added to the send and extraction totals; dump
     * divides the totals by 1_000_000 to get milliseconds.
     */
    public void addSend(long end, long inter) {
        rowSend.incrementAndGet();
        sendTime.addAndGet(end);
        extractTime.addAndGet(inter);
    }

    public void addInsert(long nano) {
        rowInserted.incrementAndGet();
        insertTime.addAndGet(nano);
    }

    /**
     * Averages are total / count / 1000, going from nanoseconds to microseconds: sendTime
     * 5_000_000_000 and rowSend 1001 give 5000 milli total and a 4995 micro average. The counters
     * are read one by one, so concurrent updates can make one line mix values from different
     * moments.
     */
    public void dump() {
        LOGGER.info(String.format("Loading \n"
                                  + " \t line send     : %,d totalTime : %,d milli   averageTime %,d micro " +
                                          "(extraction %,d micro) \n"
                                  + " \t line inserted : %,d totalTime : %,d milli   averageTime %,d micro ",
                                  rowSend.get(), sendTime.get() / 1_000_000, sendTime.get() / rowSend.get() / 1000,
                                  extractTime.get() / rowSend.get() / 1000,
                                  rowInserted.get(), insertTime.get() / 1_000_000, insertTime.get() / rowInserted.get() / 1000));
    }
}
