/*
 * Keeps a journal of events in three stores: the live list shown to callers and saved whole to a
 * per-day ".log" file, liveHistory buffering events until they are flushed through
 * EventDiskWriter, and history holding recently flushed events for one minute. doAdd feeds the
 * live list, trims it to the configured count and queues events through AsyncHistory, which leads
 * back to addHistory. addHistory flushes when too many finished events are buffered or the day
 * changes. Each store is guarded by synchronizing on itself. Shared journals are written only by
 * the primary master, and other journals are read per cluster node from node sub-directories.
 */
package io.lornelix.server.events;

import au.com.bytecode.opencsv.CSVWriter;

import io.lornelix.conf.ConfHistoryOptions;
import io.lornelix.conf.WarehouseConfiguration;
import io.lornelix.file.IO;
import io.lornelix.server.Cluster;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class JournalList<T extends JournalEvent>
{
    private static final Logger LOGGER = LogManager.getLogger(JournalList.class);

    /**
     * Resolved once, when the class loads, from the history option, with the warehouse "log" path
     * passed in.
     */
    private static final String HISTORY_DIR = ConfHistoryOptions.HISTORY_DIR.getString(WarehouseConfiguration.getInstance().getPath("log"));

    private static final String EXPORT_DIR = ConfHistoryOptions.HISTORY_EXPORT.getString(HISTORY_DIR);

    /**
     * Daily file names use the yyyy-MM-dd pattern in the system time zone.
     */
    public static final DateTimeFormatter DATE_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(ZoneId.systemDefault());

    private final String fileName;
    private final String historyDir;
    /**
     * Events shown to callers. Access is guarded by synchronized (list).
     */
    private final LinkedList<T> list = new LinkedList<>();
    /**
     * Events waiting to be written to disk. Running events stay here across flushes until they
     * finish.
     */
    private final List<T> liveHistory = new LinkedList<>();
    /**
     * Already flushed events, pruned to those that ended within the last minute.
     */
    private final List<T> history = new LinkedList<>();
    private volatile boolean flushing = false;
    private volatile boolean flushingLive = false;

    /**
     * Set whenever the live list changes. saveLast writes the file only while it is set.
     */
    private final AtomicBoolean needSaving = new AtomicBoolean(false);
    private final AsyncHistory asyncHistory = new AsyncHistory();

    /**
     * Day of the year in use when the current writer was created, compared in addHistory to detect
     * a day change.
     */
    private int currentDay;
    private EventDiskWriter<T> writer;
    private Integer node;

    public JournalList(String fileName, String suffixDir)
    {
        this.fileName = fileName;
        this.historyDir = getHistoryDirectory(suffixDir);

        currentDay = computeCurrentDay();
        // The writer targets the file named for today's date.
        writer = new EventDiskWriter<>(this, computeFileName());
    }

    public static String getExportDirectory()
    {
        return EXPORT_DIR;
    }

    public static String getHistoryDirectory(String suffix)
    {
        // Adds a slash only when missing, so "logs" or "logs/" with the suffix "q" both give
        // "logs/q".
        String base = HISTORY_DIR.endsWith("/") ? HISTORY_DIR : HISTORY_DIR + "/";
        return base + suffix;
    }

    public Optional<Integer> getMasterNode()
    {
        return (node == null) ? Optional.empty() : Optional.of(node);
    }

    public JournalList setMasterNode(Integer node)
    {
        this.node = node;
        return this;
    }

    abstract boolean isShared();

    abstract String getCurrentName();

    abstract T create();

    abstract JournalList createList(String name);

    abstract JournalList getCurrentList();

    public boolean useHistory()
    {
        return true;
    }

    public String getFileName()
    {
        return fileName;
    }

    public static String computeFileName()
    {
        return computeFileName(LocalDateTime.now());
    }

    public static String computeFileName(LocalDateTime localDateTime)
    {
        return DATE_FMT.format(localDateTime);
    }

    public String getPath()
    {
        return getPath(fileName);
    }

    public String getHistoryDirectory()
    {
        return historyDir;
    }

    /**
     * Uses the explicit master node if one is set, otherwise this host's id. Node 0 writes
     * directly into the history directory, and node 2, for example, into historyDir + "/2".
     */
    public String getDirectory()
    {
        int myNode = (node != null) ? node : Cluster.getInstance().getHost().getNodeIdentifier();
        return (myNode == 0) ? historyDir : historyDir + "/" + myNode;
    }

    public String getPath(String fileName)
    {
        String directory = getDirectory();
        return directory + (directory.endsWith("/") ? "" : "/") + fileName + ".log";
    }

    public String getExportPath()
    {
        return getExportPath(fileName);
    }

    public abstract String getPrefix();

    public String getExportPath(String fileName)
    {
        StringBuilder sb = new StringBuilder();
        // The prefix is joined to the file name with no separator, giving
        // EXPORT_DIR/<prefix><fileName>.csv.
        sb.append(EXPORT_DIR).append("/").append(getPrefix()).append(fileName).append(".csv");
        return sb.toString();
    }

    public String getExportFileName()
    {
        return fileName + ".csv";
    }

    public static String getExportFileName(String fileName)
    {
        return fileName + ".csv";
    }

    public void clear()
    {
        clear(false);
    }

    /**
     * Running events are collected first and put back after the live list is cleared, unless
     * includeRunning is set. Both history buffers are emptied, and needSaving forces the next
     * saveLast to rewrite the file.
     */
    public void clear(boolean includeRunning)
    {
        synchronized (list)
        {
            List<T> runnings = list.stream()
                                   .filter(q -> q.isRunning())
                                   .collect(Collectors.toList());

            clearLiveList();

            if (!includeRunning)
            {
                for (T elt : runnings)
                    addElementToLiveList(elt);
            }
        }

        synchronized (liveHistory)
        {
            liveHistory.clear();
        }

        synchronized (history)
        {
            history.clear();
        }

        needSaving.set(true);
    }

    public void removeAll(List<T> events)
    {
        synchronized (list)
        {
            list.removeAll(events);
        }
    }

    /**
     * Flushes before adding when the day has changed or the count of finished buffered events
     * exceeds HISTORY_FLUSH. With a limit of 100, the 101st finished event triggers a flush. The
     * flushing flag skips this while another flush is copying the buffer. Flushing before the
     * writer switch keeps the previous day's events in the previous day's file.
     */
    protected void addHistory(T req)
    {
        int hflush = ConfHistoryOptions.HISTORY_FLUSH.getInt();

        int day = computeCurrentDay();
        boolean dayChange = (day != currentDay);

        long count;
        synchronized (liveHistory)
        {
            count = liveHistory.stream().filter(e -> !e.isRunning()).count();
        }
        if (!flushing && (dayChange || (count > hflush)))
        {
            flushHistory(true);

            if (dayChange)
            {
                currentDay = day;
                // The writer is switched to the new day's file name after the flush above.
                writer = new EventDiskWriter<>(this, computeFileName());
            }
        }

        synchronized (liveHistory)
        {
            liveHistory.add(req);
        }
    }

    /**
     * Running events are lifted out first and put back afterwards, so only finished events are
     * copied, moved into history and written. The disk write happens outside the lock, so adders
     * are not blocked during I/O.
     */
    public void flushHistory(boolean aSync)
    {
        if (!useHistory())
            return;

        List<T> copyHistory;

        synchronized (liveHistory)
        {
            if (liveHistory.isEmpty())
                return;

            flushing = true;

            List<T> running = removeRunningFromHistory();
            copyHistory = new ArrayList<>(liveHistory);
            moveToHistory(copyHistory);
            liveHistory.clear();
            running.stream().forEach(liveHistory::add);

            flushing = false;
        }

        writer.flush(copyHistory, aSync);
    }

    /**
     * The caller must hold the liveHistory lock, because this removes entries through the
     * iterator.
     */
    private List<T> removeRunningFromHistory()
    {
        LinkedList<T> running = new LinkedList<>();

        Iterator<T> it = liveHistory.iterator();
        while (it.hasNext())
        {
            T evt = it.next();
            if (evt.isRunning())
            {
                running.add(evt);
                it.remove();
            }
        }

        return running;
    }

    /**
     * Only finished events arrive here, so getEndTime is start plus duration. Anything that ended
     * more than 60 seconds ago is dropped.
     */
    private void moveToHistory(List<T> events)
    {
        synchronized (history)
        {
            history.addAll(events);

            long limit = System.currentTimeMillis() - 60000; // keep the last minute only

            Iterator<T> it = history.iterator();
            while (it.hasNext())
            {
                T evt = it.next();
                if (evt.getEndTime() < limit)
                    it.remove();
            }
        }
    }

    protected void exportJournalHeader(CSVWriter writer) throws IOException
    {
    }

    protected boolean generateJournalHeader()
    {
        return false;
    }

    protected boolean shouldExport()
    {
        return false;
    }

    /**
     * A missing file leaves the list unchanged. Events are read through a fresh create() instance
     * until its load returns null or the HISTORY_MAX count is reached. Any error is logged, and
     * events read before it are kept.
     */
    public JournalList load()
    {
        try
        {
            if (!IO.fileExists(getPath()))
                return this;

            if (LOGGER.isDebugEnabled())
                LOGGER.debug("Loading " + getFileName() + "...");
            int historyMax = ConfHistoryOptions.HISTORY_MAX.getInt();

            InputStream ins = IO.getInputStream(getPath());
            try (BufferedReader in = new BufferedReader(new InputStreamReader(ins)))
            {
                int nb = 0;

                synchronized (list)
                {
                    T req;
                    while ((req = (T) create().load(in)) != null && (nb++ < historyMax))
                        addElementToLiveList(req);
                }
            }
        }
        catch (Exception e)
        {
            LOGGER.error("Error loading history file.", e);
        }

        return this;
    }

    /**
     * Takes a snapshot under the list lock and writes it outside the lock. The flag is cleared
     * before writing, so a change made during the write triggers the next save. flushingLive turns
     * away a second concurrent save.
     */
    protected void saveLast()
    {
        List<T> liveLastList;

        synchronized (list)
        {
            if (!needSaving.get() || flushingLive)
                return;

            flushingLive = true;
            needSaving.set(false);

            liveLastList = new ArrayList<>(list);
        }

        try (OutputStream outs = IO.getOutputStream(getPath(), false))
        {
            try (PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(outs))))
            {
                for (T info : liveLastList)
                {
                    if (info.shouldSave())
                        info.save(out);
                }
            }
        }
        catch (Exception e)
        {
            LOGGER.error("Error saving history file.", e);
        }
        finally
        {
            flushingLive = false;
        }
    }

    /**
     * A list other than the current one, such as another day or node, is loaded lazily on first
     * use and returned as a read-only view. The current list is still changing, so a copy is taken
     * under its lock.
     */
    protected List<T> doGetList()
    {
        if (this != getCurrentList())
        {
            if (list.isEmpty())
                load();
            return Collections.unmodifiableList(list);
        }
        else
        {
            synchronized (list)
            {
                return new LinkedList<>(list);
            }
        }
    }

    protected List<T> doGetHistory(Predicate<? super T> predicate)
    {
        synchronized (history)
        {
            return history.stream()
                          .filter(predicate)
                          .collect(Collectors.toList());
        }
    }

    protected List<T> doGetList(Predicate<? super T> predicate)
    {
        if (this != getCurrentList())
        {
            if (list.isEmpty())
                load();
            return list.stream()
                       .filter(predicate)
                       .collect(Collectors.toList());
        }
        else
        {
            synchronized (list)
            {
                return list.stream()
                           .filter(predicate)
                           .collect(Collectors.toList());
            }
        }
    }

    /**
     * Trims when the count of non-sub-events exceeds HISTORY_COUNT. With a limit of 50 and 52 such
     * events, the two oldest non-running events are removed, and these may include sub-events.
     * When useHistory is false, nothing is trimmed or queued.
     */
    protected void doAdd(T req)
    {
        synchronized (list)
        {
            needSaving.set(true);

            addElementToLiveList(req);

            if (!useHistory())
                return;

            int historyCount = ConfHistoryOptions.HISTORY_COUNT.getInt();
            int size = (int) list.stream().filter(q -> !q.isSubEvent()).count();
            if (size > historyCount)
                removeNonRunningfromLiveList(size - historyCount);

            if (shouldSaveHistory())
                asyncHistory.addToHistory(this, req);
        }
    }

    protected void removedFromLiveList(T evt)
    {
        // hook for subclasses
    }

    /**
     * Walks from the oldest entry, skips running events and stops after count removals. Each
     * removed event goes to the removedFromLiveList hook.
     */
    private void removeNonRunningfromLiveList(int count)
    {
        int nb = 0;

        Iterator<T> it = list.iterator();
        while (it.hasNext())
        {
            T evt = it.next();
            if (!evt.isRunning())
            {
                it.remove();
                removedFromLiveList(evt);
                if (++nb >= count)
                    break;
            }
        }
    }

    /**
     * Non-shared journals are recorded on every node, and shared ones only on the primary master.
     */
    private boolean shouldSaveHistory()
    {
        return (!isShared()) || ((isShared()) && Cluster.getInstance().getHost().isPrimaryMaster());
    }

    protected void addElementToLiveList(T req)
    {
        this.list.add(req);
    }

    protected void clearLiveList()
    {
        this.list.clear();
    }

    /**
     * A shared journal has a single list. Otherwise there is one list per running node index,
     * where this host's own index reuses the current list and the others get a fresh list pinned
     * to that node, so their paths point to that node's directory.
     */
    protected Collection<JournalList> doGetCurrents()
    {
        List<JournalList> journals = new LinkedList<>();

        if (isShared())
        {
            journals.add(getCurrentList());
            return journals;
        }

        for (int i = 0; i < Cluster.getInstance().getNodes().getRunningNodeCount(); ++i)
        {
            if (i == Cluster.getInstance().getHost().getNodeIdentifier())
                journals.add(getCurrentList());
            else
            {
                JournalList jl = createList(getCurrentName());
                jl.setMasterNode(i);
                journals.add(jl);
            }
        }

        return journals;
    }

    protected Collection<JournalList> doGetQueries(String date)
    {
        List<JournalList> journals = new LinkedList<>();

        if (isShared())
        {
            // Shared journals always read from node 0, which is the base history directory.
            journals.add(createList(date).setMasterNode(0));
            return journals;
        }

        for (int i = 0; i < Cluster.getInstance().getNodes().getRunningNodeCount(); ++i)
            journals.add(createList(date).setMasterNode(i));

        return journals;
    }

    /**
     * Only the primary master saves shared journals. A heartbeat saves just the live list, while a
     * full save also flushes history synchronously.
     */
    protected void doSave(boolean heartBeat)
    {
        if ((getCurrentList() == null) || ((isShared()) && !Cluster.getInstance().getHost().isPrimaryMaster()))
            return;

        getCurrentList().saveLast();
        if (!heartBeat)
            getCurrentList().flushHistory(false);
    }

    public synchronized void deleteHistoryFile(LocalDateTime localDateTime)
    {
        // The path is built under this instance's directory, so the node setting picks which
        // node's file is removed. A missing file is ignored.
        String path = getPath(computeFileName(localDateTime));
        try
        {
            if (!IO.fileExists(path))
                return;
            IO.delete(path);
        }
        catch (IOException e)
        {
            LOGGER.error("Error deleting file history", e);
        }
    }

    public void waitForSubmittedTaskCompleted(long maxWaitTimeNano) throws InterruptedException
    {
        asyncHistory.waitForSubmittedTaskCompleted(maxWaitTimeNano);
    }

    public static void saveAllJournals(boolean heartBeat)
    {
        // The heartBeat flag is passed as the aSync argument, so heartbeat saves flush
        // asynchronously.
        QueryList.getCurrent().flushHistory(heartBeat);
        EventList.getCurrent().flushHistory(heartBeat);
    }

    /**
     * Each wait is bounded by maxWaitTimeNano. An interruption is logged and does not stop the
     * save that follows.
     */
    public static void waitForPendingEventsAndSaveAllJournals(long maxWaitTimeNano, boolean heartBeat)
    {
        try
        {
            QueryList.waitForPendingQueryInfo(maxWaitTimeNano);
        }
        catch (InterruptedException e)
        {
            LOGGER.warn("Interruption while waiting for pending query history, all executed queries may not be available.", e);
        }

        try
        {
            EventList.waitForPendingEvents(maxWaitTimeNano);
        }
        catch (InterruptedException e)
        {
            LOGGER.warn("Interruption while waiting for pending event history, all published events may not be available.", e);
        }

        saveAllJournals(heartBeat);
    }

    /**
     * Day of the year, from 1 to 366, used only to detect that the date has changed.
     */
    private static int computeCurrentDay()
    {
        LocalDateTime now = LocalDateTime.now();
        return now.getDayOfYear();
    }
}
