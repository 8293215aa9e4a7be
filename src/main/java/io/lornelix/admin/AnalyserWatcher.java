/*
 * Tracks running analyses and periodically logs the ids still in progress. Analyser.analyse calls
 * start and end around each run. A daemon thread started with the singleton wakes every 30
 * seconds, logs ids not reported for over a minute, and drops entries older than 20 minutes, so
 * long runs stop being reported while they continue. The concurrent map lets that thread iterate
 * while start and end change it.
 */
package io.lornelix.admin;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AnalyserWatcher implements Runnable
{
    private static final Logger LOGGER = LogManager.getLogger(AnalyserWatcher.class);

    /**
     * One minute between reports per analysis; entries are tracked for at most 20 minutes.
     */
    private static final int TIME_BETWEEN_LOGS = 1000 * 60;
    private static final int MAX_TIME_FOR_LOGGING = TIME_BETWEEN_LOGS * 20;
    /**
     * Created at class initialisation, so the watcher thread starts on first use of the class.
     */
    private static AnalyserWatcher INSTANCE = new AnalyserWatcher();
    private Map<Long, AnalyserWatcherEntry> map = new ConcurrentHashMap<>();

    private AnalyserWatcher()
    {
        Thread th = new Thread(this, "AnalyserWatcher");
        // Daemon, so it does not keep the JVM alive.
        th.setDaemon(true);
        th.start();
    }

    public static AnalyserWatcher getInstance()
    {
        return INSTANCE;
    }

    public void start(long analysisId)
    {
        map.put(analysisId, new AnalyserWatcherEntry());
    }

    public void end(long analysisId)
    {
        map.remove(analysisId);
    }

    @Override
    public void run()
    {
        while (true) {
            try {
                // Waking every 30 seconds means a report comes 60 to 90 seconds after the previous
                // one; an interrupt just ends the sleep early.
                Thread.sleep(TIME_BETWEEN_LOGS / 2);
            } catch (InterruptedException ignored) {
            }
            ArrayList<String> idsToLog = new ArrayList<>();
            ArrayList<Long> idsToRemove = new ArrayList<>();
            long now = System.currentTimeMillis();
            for (Map.Entry<Long, AnalyserWatcherEntry> entry : map.entrySet()) {
                if (now - entry.getValue().lastCheckTime > TIME_BETWEEN_LOGS) {
                    idsToLog.add(String.valueOf(entry.getKey()));
                    // Updates the shared entry in place, so the next report waits another full
                    // minute.
                    entry.getValue().lastCheckTime = now;
                }
                if (now - entry.getValue().startTime > MAX_TIME_FOR_LOGGING) {
                    idsToRemove.add(entry.getKey());
                }
            }
            // Removed after the loop; a later end call from the analysis with the same id finds
            // nothing and does nothing.
            for (Long id : idsToRemove) {
                end(id);
            }
            if (!idsToLog.isEmpty()) {
                LOGGER.info("Analysis still running " + String.join(",", idsToLog));
            }
        }
    }

    private static class AnalyserWatcherEntry
    {
        long startTime;
        long lastCheckTime;

        public AnalyserWatcherEntry()
        {
            this.startTime = System.currentTimeMillis();
            // Starting the check time at the start time delays the first report by a full
            // interval.
            this.lastCheckTime = startTime;
        }
    }
}
