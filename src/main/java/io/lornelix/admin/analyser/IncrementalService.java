/*
 * Records query plans and hit metrics per table for the analyser, keeping them in shared static
 * maps and persisting them from a background thread. Each executed request goes through
 * storeExecution, which adds a plan for the query and each qualifying root subquery to that
 * table's IncrementalStore for the current day, then records a hit in the table's MetricsStore.
 * The singleton's constructor starts saveCheck, which repeatedly saves every in-memory store and
 * sleeps; when the calendar day changes it also purges old plan directories, saves once more and
 * empties STORES. getPlans merges in-memory and on-disk plans over a date window. The invalidate
 * and clear methods drop map entries, sampling and cardinality caches, and analysis directories;
 * each map is guarded by synchronizing on the map itself.
 */
package io.lornelix.admin.analyser;

import com.google.common.annotations.VisibleForTesting;

import io.lornelix.Schema;
import io.lornelix.Schemas;
import io.lornelix.VTable;
import io.lornelix.admin.AnalyserFactory;
import io.lornelix.admin.CardinalityComputer;
import io.lornelix.admin.CardinalitySampling;
import io.lornelix.admin.IncrementalSQLPlan;
import io.lornelix.conf.ConfAnalyserOptions;
import io.lornelix.exec.Executor;
import io.lornelix.file.IO;
import io.lornelix.server.Request;
import io.lornelix.server.events.QueryIndexInformation;
import io.lornelix.server.events.QueryInfo;
import io.lornelix.tree.SQL;
import io.lornelix.util.NamedThreadFactory;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IncrementalService {

    private static final Logger LOGGER = LogManager.getLogger(IncrementalService.class);

    public final static String DIRECTORY = "/analysis/";
    /**
     * Single worker thread that runs saveCheck; because saveCheck loops until STOP is set, it
     * holds this thread for the life of the service.
     */
    private static final ExecutorService CHECK = Executors.newSingleThreadExecutor(new NamedThreadFactory("IncrementalService_SavingCheck"));

    /**
     * Volatile so the saveCheck thread sees the write made by stop() on another thread.
     */
    private static volatile boolean STOP = false;

    /**
     * Maps each store to itself so that a freshly built key with the same table full name and date
     * (see IncrementalStore.equals) retrieves the one instance accumulating that day's plans.
     */
    private static final Map<IncrementalStore, IncrementalStore> STORES = new HashMap<>();
    /**
     * Same canonical-instance map for per-table metrics, looked up with a new MetricsStore(vtable)
     * as key.
     */
    private static final Map<MetricsStore, MetricsStore> METRICS = new HashMap<>();

    /**
     * Runs once, through the holder below, so the first getInstance call is what starts the
     * background save loop.
     */
    private IncrementalService() {
        CHECK.submit(() -> {
            saveCheck();
        });
    }

    public static IncrementalService getInstance() {
        return IncrementalServiceHolder.INSTANCE;
    }

    /**
     * Holder idiom: the JVM initializes this class, and so creates INSTANCE, lazily and only once.
     */
    private static class IncrementalServiceHolder {

        private static final IncrementalService INSTANCE = new IncrementalService();
    }

    /**
     * Only raises the flag; the loop exits after its current pause and save pass complete.
     */
    public static void stop() {
        STOP = true;
    }

    /**
     * Deletes the analysis directory of every virtual table in every schema, logging and
     * continuing past failures, then empties both in-memory maps.
     */
    public static void clear() {
        for (Schema s : Schemas.getAll()) {
            for (VTable vt : s.getAllVTables()) {
                try {
                    IO.deleteDirectory(IncrementalStore.getRootDirectory(vt));
                } catch (Exception ex) {
                    LOGGER.error("Fail clearing store for table " + vt.getFullName(), ex);
                }
            }
        }
        synchronized (STORES) {
            STORES.clear();
        }
        synchronized (METRICS) {
            METRICS.clear();
        }
    }

    /**
     * Removes every trace of the table's analysis: its metrics entry, every dated plan store for
     * it, its sampling and cardinality caches, and its analysis directory on disk.
     */
    public static void invalidateTable(VTable vt) {
        // metrics
        MetricsStore store = new MetricsStore(vt);
        synchronized (METRICS) {
            METRICS.remove(store);
        }
        // remove stores
        synchronized (STORES) {
            // Keys are collected into a list first so the map is not modified while its key set is
            // being streamed.
            List<IncrementalStore> toRemove = STORES.keySet().stream()
                    .filter((s) -> s.getTarget().equals(vt))
                    .collect(Collectors.toList());
            toRemove.stream().forEach((is) -> {
                STORES.remove(is);
            });
        }
        // cache
        invalidateCache(vt);
        // files
        try {
            IO.deleteDirectory(IncrementalStore.getRootDirectory(vt));
        } catch (Exception ex) {
            LOGGER.error("Fail clearing store for table " + vt.getFullName(), ex);
        }
    }

    /**
     * Returns the live map rather than a copy, so callers must synchronize on it themselves.
     */
    @VisibleForTesting
    public static Map<IncrementalStore, IncrementalStore> getStores() {
        return STORES;
    }

    public static void invalidateCache(VTable vt) {
        SamplingStore.invalidateCache(vt);
        CardinalityStore.invalidateCache(vt);
    }

    /**
     * Clears the sampling and cardinality caches of every external table, logging only when at
     * least one was found.
     */
    public static void invalidateExternalTables(String value) {
        List<VTable> externalTables = Schemas.getAllVTables().stream().filter((table) -> {
            return table.isExternal();
        }).collect(Collectors.toList());

        if (!externalTables.isEmpty()) {
            invalidateAllCaches(externalTables);
            LOGGER.info("Invalidate analyser caches for " + externalTables.size() + " tables.");
        }
    }

    /**
     * Same as above for internal tables, leaving out dummy tables.
     */
    public static void invalidateInternalTables(String value) {
        List<VTable> internalTables = Schemas.getAllVTables().stream().filter((table) -> {
            return !table.isExternal() && !table.isDummy();
        }).collect(Collectors.toList());

        if (!internalTables.isEmpty()) {
            invalidateAllCaches(internalTables);
            LOGGER.info("Invalidate analyser caches for " + internalTables.size() + " tables.");
        }
    }

    private static void invalidateAllCaches(List<VTable> tables) {
        for (VTable table : tables) {
            invalidateCache(table);
        }
    }

    /**
     * Background loop. For example, if it starts on day D, every pass saves the stores and pauses;
     * the first pass whose date is D+1 gives intervalDays 1, so it purges, flushes and clears the
     * stores, then resets start to D+1.
     */
    public static void saveCheck() {
        LocalDate start = LocalDate.now();
        purgePlans();
        while (!STOP) {
            // The map is copied under the lock so file writes happen outside it and storeExecution
            // is not blocked meanwhile.
            Map<IncrementalStore, IncrementalStore> map = new HashMap<>();
            synchronized (STORES) {
                map.putAll(STORES);
            }
            for (IncrementalStore is : map.values()) {
                try {
                    is.save();
                } catch (IOException ex) {
                    LOGGER.error("Fail storing incremental analysis... ", ex);
                }
            }
            int delaySeconds = ConfAnalyserOptions.ANALYSER_HISTORY_FLUSH.getInt();
            // The configured delay is in seconds, so a value of 60 pauses for 60000 ms.
            Executor.pause(delaySeconds * 1000);
            LocalDate now = LocalDate.now();
            long intervalDays = ChronoUnit.DAYS.between(start, now);
            if (intervalDays > 0) {
                purgePlans();
                // flush in memory plans
                synchronized (STORES) {
                    for (IncrementalStore is : STORES.values()) {
                        try {
                            is.save();
                        } catch (IOException ex) {
                            LOGGER.error("Fail storing incremental analysis... ", ex);
                        }
                    }
                    STORES.clear();
                }
                start = now;
            }
        }
    }

    /**
     * With a duration of 30, the cutoff is today minus 30 days; clearOldPlans deletes that day's
     * directory and the 14 days before it.
     */
    private static void purgePlans() {
        int duration = ConfAnalyserOptions.ANALYZER_HISTORY_DURATION.getInt();
        LocalDate toRemove = LocalDate.now().minusDays(duration);
        removeOldPlans(toRemove);
    }

    /**
     * Only VTable instances that are not dimension tables have plans purged.
     */
    private static void removeOldPlans(LocalDate toRemove) {
        Schemas.getAllTables()
                .stream()
                .filter(t -> t instanceof VTable && !((VTable) t).isDimensionTable())
                .forEach(t -> removeOldPlan((VTable) t, toRemove));
    }

    private static void removeOldPlan(VTable t, LocalDate toRemove) {
        IncrementalStore store = new IncrementalStore(t, toRemove);
        store.clearOldPlans();
    }

    /**
     * The start date comes from epoch milliseconds in the system zone. Sub-query informations are
     * paired with root subqueries by position; when they run out, the subquery gets null and its
     * hybrid flag is not added to subHits. Subqueries are checked against the parent's info, so an
     * error on the request skips them all, while the hit is recorded for every request.
     */
    public void storeExecution(Request request) {
        SQL sql = request.getSql();
        QueryInfo info = request.getInfos();
        QueryIndexInformation qi = info.getInformation();
        long start = info.getStartTime();
        LocalDateTime date = LocalDateTime.ofInstant(Instant.ofEpochMilli(start), ZoneId.systemDefault());
        long duration = info.getDuration();

        // sql
        if (canStoreExecution(sql, info)) {
            storeExecution(sql, date);
        }
        Iterator<QueryIndexInformation> subQueries = info.getSubInformations().iterator();
        List<Boolean> subHits = new ArrayList();
        for (SQL sub : sql.getRootSubQueries()) {
            QueryIndexInformation qii = subQueries.hasNext() ? subQueries.next() : null;
            if (canStoreExecution(sub, info)) {
                storeExecution(sub, date);
                if (qii != null) {
                    subHits.add(qii.isHybrid());
                }
            }
        }
        // buckets
        storeHit(sql.getRealVTable(), qi.isHybrid(), info.isDelegated(), duration, subHits);
    }

    /**
     * Only grouped queries on tables that are neither dummy nor temporary, and whose info has a
     * null or empty error, are kept.
     */
    private boolean canStoreExecution(SQL sql, QueryInfo info) {
        VTable table = sql.getVTable();
        if (table.isDummy() || table.isTemporaryTable()) {
            return false;
        }
        if (!sql.isGroup()) {
            return false;
        }
        return StringUtils.isEmpty(info.getError());
    }

    /**
     * The store is keyed by today's date, not by the query start, so a query started just before
     * midnight but stored after it lands in the next day's store, while the plan keeps its real
     * start.
     */
    private IncrementalStore storeExecution(SQL sql, LocalDateTime start) {
        VTable vtable = sql.getRealVTable();
        LocalDate today = LocalDate.now();

        IncrementalSQLPlan plan = new IncrementalSQLPlan();
        plan.storeExecution(sql, start);

        IncrementalStore store = new IncrementalStore(vtable, today);
        // Lookup-or-insert and the add both run under the STORES lock, so two threads cannot
        // register separate stores for the same table and day.
        synchronized (STORES) {
            IncrementalStore previous = STORES.get(store);
            if (previous == null) {
                STORES.put(store, store);
            } else {
                store = previous;
            }
            // A null statement is replaced by a generated name inside add.
            store.add(sql.getStatement(), plan);
        }
        return store;
    }

    /**
     * On the first hit for a table, the persisted metrics are loaded into the new store before the
     * hit is added; a load failure is logged and the store stays registered.
     */
    private MetricsStore storeHit(VTable vtable, boolean bucketHit, boolean isDelegated, long duration, List<Boolean> subHits) {
        MetricsStore store = new MetricsStore(vtable);
        synchronized (METRICS) {
            MetricsStore previous = METRICS.get(store);
            if (previous == null) {
                METRICS.put(store, store);
                try {
                    store.load();
                } catch (IOException ex) {
                    LOGGER.error("Fail loading metrics for storing hit analysis... ", ex);
                }
            } else {
                store = previous;
            }
            // add in memory
            store.addHit(bucketHit, isDelegated, duration, subHits);
        }
        return store;
    }

    /**
     * Iterates each day of the window inclusively, so a window whose start is two days before its
     * end gives three stores. Failures for one day are logged and that day is skipped.
     */
    public List<IncrementalSQLPlan> getPlans(VTable vtable, AnalyserFactory.AnalyseWindow window) {
        List<IncrementalSQLPlan> plans = new ArrayList<>();
        for (LocalDate d = window.getStart(); !d.isAfter(window.getEnd()); d = d.plusDays(1)) {
            IncrementalStore store = new IncrementalStore(vtable, d);
            IncrementalStore inMemory;
            synchronized (STORES) {
                inMemory = STORES.get(store);
            }
            try {
                // store in memory
                if (inMemory != null) {
                    LOGGER.info(String.format("Adding %d plans for in-memory date %s", inMemory.getPlanCount(), d.toString()));
                    addAll(plans, inMemory, window);
                    store.loadAllExceptLocal();
                } else {
                    store.loadAll();
                }
                LOGGER.info(String.format("Adding %d plans for date %s", store.getPlanCount(), d.toString()));
                addAll(plans, store, window);
            } catch (Exception ex) {
                LOGGER.error(String.format("Fail loading plan at %s for incremental analysis... ", d.toString()), ex);
            }
        }
        return plans;
    }

    /**
     * Read without taking the METRICS lock.
     */
    public int nbMetrics() {
        return METRICS.size();
    }

    /**
     * In-memory metrics for the table are saved first so that loadAll, which reads from storage,
     * includes today's hits in the aggregate.
     */
    public SmartMetrics.Metric getOrCreateMetrics(VTable vtable) {
        SmartMetrics.Metric aggregate = new SmartMetrics.Metric();
        // save local for the day
        synchronized (METRICS) {
            MetricsStore previous = METRICS.get(new MetricsStore(vtable));
            if (previous != null) {
                try {
                    previous.save();
                } catch (IOException ex) {
                    LOGGER.error("Fail saving metrics.", ex);
                }
            }
        }
        // load all metrics and aggregate
        MetricsStore store = new MetricsStore(vtable);
        try {
            store.loadAll(aggregate);
        } catch (IOException ex) {
            LOGGER.error("Fail loading all metrics for smart table analysis... ", ex);
        }
        return aggregate;
    }

    /**
     * Drops the in-memory entry, then clears the persisted metrics, all under the METRICS lock so
     * no hit can recreate the entry in between.
     */
    public void resetMetrics(VTable vtable) {
        // clear local for the day
        MetricsStore store = new MetricsStore(vtable);
        synchronized (METRICS) {
            MetricsStore previous = METRICS.get(store);
            if (previous != null) {
                // remove from local
                METRICS.remove(store);
            }
            // reset everywhere
            try {
                store.clear();
            } catch (IOException ex) {
                LOGGER.error("Fail resetting metrics.", ex);
            }
        }
    }

    /**
     * Every plan is instantiated before filtering; with an hour set, only plans for which
     * isAfter(hour, minute) is true are kept.
     */
    private void addAll(List<IncrementalSQLPlan> plans, IncrementalStore store, AnalyserFactory.AnalyseWindow window) {
        List<IncrementalSQLPlan> dPlans = store.getPlans();
        // instantiate plans
        dPlans.stream().forEach(IncrementalSQLPlan::instantiate);
        // hour filtering
        if (window.getHour() != null) {
            dPlans = dPlans.stream().filter(p -> p.isAfter(window.getHour(), window.getMinute())).collect(Collectors.toList());
        }
        plans.addAll(dPlans);
    }

    /**
     * Persists each per-table sampling, then the cardinality data, unless the computer is itself a
     * CardinalityStore.
     */
    public void storeSampling(CardinalityComputer computer) {
        // computer in memory
        Map<VTable, CardinalitySampling> samplings = computer.getSamplings();
        samplings.entrySet().stream().forEach((e) -> {
            storeSampling(e.getKey(), e.getValue());
        });
        // store create plans
        if (computer instanceof CardinalityStore) {
            return;
        }
        CardinalityStore cs = new CardinalityStore();
        cs.store(computer);
        try {
            CardinalityStore.save(computer.getVTable(), cs);
        } catch (IOException ex) {
            LOGGER.error("Fail storing sampling for " + cs.getVTable().getFullName(), ex);
        }
    }

    private void storeSampling(VTable vt, CardinalitySampling sampling) {
        // A sampling that is already a SamplingStore is not written again.
        if (sampling instanceof SamplingStore) {
            return;
        }
        SamplingStore ss = new SamplingStore();
        ss.store(sampling);
        try {
            SamplingStore.save(vt, ss);
        } catch (IOException ex) {
            LOGGER.error("Fail storing sampling for " + vt.getFullName(), ex);
        }
    }
}
