package io.lornelix.server.query;

import io.lornelix.Table;
import io.lornelix.conf.ConfBaseOptions;
import io.lornelix.conf.ConfMonitoringOptions;
import io.lornelix.conf.ConfQueryOptions;
import io.lornelix.exec.Executor;
import io.lornelix.exec.TaskExecutor;
import io.lornelix.server.events.QueryChangeHandler;
import io.lornelix.server.events.QueryProperty;
import io.lornelix.tree.SQL;
import io.lornelix.util.NamedThreadFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Manage all current running queries and sub queries. */
public class Queries {

    /** Interface logger used here. */
    private static final Logger LOGGER = LogManager.getLogger(Queries.class);

    /** Number of lines to check. */
    private static int CHECK_INTERVAL = 10000;

    /** Number of cores and of threads available for the queries. */
    static final int NB_CORES = ConfBaseOptions.CORES.getInt();
    /**
     * For example, 2 queries per core and 8 cores give 16 pool threads. A hybrid ratio of 0.25
     * then gives floor(16 * 0.25) = 4 permits, and the max keeps at least 1 permit even when the
     * ratio is 0.
     */
    static final int NB_THREADS = ConfQueryOptions.QUERIES.getInt() * NB_CORES;

    /** Number of thread for hybrid pool. */
    private static final int NB_HYBRIDS = Math.max(1, (int) Math.floor(NB_THREADS
            * ConfQueryOptions.HYBRID_RATIO.getDouble()));

    /** Pool of working threads for all the queries. */
    private static final ExecutorService POOL = Executors
    	.newFixedThreadPool(Queries.NB_THREADS, new NamedThreadFactory("Query"));

    /** Permits for hybrid queries. */
    private static final Semaphore HYBRIDS = new Semaphore(NB_HYBRIDS);

    /** List of currently running query. */
    private static final Set<TaskExecutor> QUERY_RUNNERS = new HashSet<>();

    /** Queries waiting for their sub queries to complete. */
    private static final List<QueryCommon> QUERIES_WAITING_FOR_SUB_QUERIES = new ArrayList<>();
    /**
     * Additions, removals and iterations of the waiting list synchronize on this object, while
     * QUERY_RUNNERS uses its own monitor.
     */
    private static final Object QUERIES_WAITING_FOR_SUB_QUERIES_LOCK = new Object();

    /**
     * Static-only holder of the shared pool and query registries.
     */
    private Queries() {
    }

    /**
     * Set the lines interval to check variables.
     *
     * @param nbLines Lines to read before checking request execution or counters.
     */
    public static void setCheckingInterval(final int nbLines) {
        CHECK_INTERVAL = nbLines;
    }

    /** @return the number of lines to read before checking request execution or counters. */
    static int getCheckInterval() {
        return CHECK_INTERVAL;
    }

    /**
     * Creat a query to be executed depending on the type of the SQL.
     *
     * @param sql query to build
     * @param qid query unique id
     * @param subId sub id of this sub query
     * @param imaster master index
     * @return a working query ready to be executed
     */
    public static QueryCommon createQuery(final SQL sql, final int qid, final int subId,
                                    final int imaster) {

        QueryCommon query;

        // Operation is tested before joins, so an add-index or delete with a join still gets its
        // dedicated query type.
        if (SQL.Operation.ADD_INDEX == sql.getOperation()) {
            query = new QueryAddIndex(sql, qid, subId, imaster);
        } else if (SQL.Operation.DELETE == sql.getOperation()) {
            query = new QueryDelete(sql, qid, subId, imaster);
        } else if (sql.hasJoin()) {
            query = new QuerySelectJoin(sql, qid, subId, imaster);
        } else {
            query = new QuerySelect(sql, qid, subId, imaster);
        }

        // The big-index query wraps the one already built above. With no table the logged size is
        // 0.
        if (BigIndexQueries.useBigIndex(sql)) {
            if (ConfMonitoringOptions.PRINT_REQUEST_STATES.getBoolean()) {
                final Table table = sql.getTable();
                LOGGER.info(String.format("Query %d will use big index, size is %s", qid,
                        (table != null) ? FileUtils.byteCountToDisplaySize(table.getMemorySize()) : 0));
            }
            query = BigIndexQueries.buildBigIndexQuery(query);
        } else if (ConfMonitoringOptions.PRINT_REQUEST_STATES.getBoolean()) {
            final Table table = sql.getTable();
            LOGGER.info(String.format("Query %d do not use big index, size is %s", qid,
                    (table != null) ? FileUtils.byteCountToDisplaySize(table.getMemorySize()) : 0));
        }

        return query;
    }

    /** Print to the log all currently running queries. */
    public static void logState() {
        // This summary is always logged. Per-query detail follows only when request states are
        // enabled.
        LOGGER.info(String.format("Query runners : %d, sub-queries waiting : %d, hybrids available : %d (/%d) frozen : %d",
        		QUERY_RUNNERS.size(), QUERIES_WAITING_FOR_SUB_QUERIES.size(), HYBRIDS.availablePermits(), NB_HYBRIDS, countRunningFrozenQueries()));

        if (!ConfMonitoringOptions.PRINT_REQUEST_STATES.getBoolean()) {
            return;
        }

        // Holding the lock keeps end() from removing entries while the set is iterated.
        synchronized (QUERY_RUNNERS) {
        	QUERY_RUNNERS.forEach(t -> LOGGER.info(String.format("  Running %d.%d @ %d started=%b ended=%b hybrid=%b freeze=%b size=%s ..",
                    ((QueryCommon) t.getTask()).getUniqueId(), ((QueryCommon) t.getTask()).subId, t.getCore(), t.isStarted(), t.isEnded(),
                    ((QueryCommon) t.getTask()).isHybrid(), ((QueryCommon) t.getTask()).isFrozen(),
                    FileUtils.byteCountToDisplaySize(((QueryCommon) t.getTask()).getCurrentSize()))));
        }

        synchronized (QUERIES_WAITING_FOR_SUB_QUERIES_LOCK) {
            QUERIES_WAITING_FOR_SUB_QUERIES.forEach(q -> LOGGER.info(String.format("  Query %d.%d pending %d/%d hybrid=%b freeze=%b size=%s ..",
                    q.getUniqueId(), q.subId, q.sql.getSubQueryFinishedCount(), q.sql.getSubQueryCount(),
                    q.isHybrid(), q.isFrozen(), FileUtils.byteCountToDisplaySize(q.getCurrentSize()))));
        }
    }

    /**
     * Execute on all cores.
     *
     * @param query to run
     * @return the submitted query.
     */
    public static Executor submitOnAllCores(final Executor query) {
        // The submit count covers all NB_CORES tasks before the first is submitted, so it is
        // already complete when any task starts.
        query.incNbSubmit(NB_CORES);
        for (int i = 0; i < NB_CORES; i++) {
            submitQuery(query, i);
        }
        return query;
    }

    /**
     * Execute on one only core.
     *
     * @param query query to be executed
     */
    public static void submitOnOneCore(final Executor query) {
        query.incNbSubmit(1);
        // Core -1 runs the single task unbound to a core.
        submitQuery(query, -1);
    }

    /**
     * Effectively submit a runner with the core number.
     *
     * @param query Runner to submit, named query for later search
     * @param core Core number, or -1 for a single unbound core.
     */
    private static void submitQuery(final Executor query, final int core) {
        // Only AbstractQuery tasks are tracked in QUERY_RUNNERS. Other executors are invisible to
        // isQueryRunning, freeze and logState.
        if (query instanceof AbstractQuery) {
            submitRunner((AbstractQuery) query, core);
        } else {
            POOL.submit(new TaskExecutor(query, core));
        }
    }

    /**
     * Submit a query task, tracked in the running queries until it ends.
     *
     * @param query query to run
     * @param core core number
     */
    static void submitRunner(final AbstractQuery query, final int core) {
        // The task removes itself from the running set when it ends.
        final TaskExecutor task = new TaskExecutor(query, core) {
            @Override
            protected void end() {
                synchronized (QUERY_RUNNERS) {
                	QUERY_RUNNERS.remove(this);
                }
            }
        };

        // Added before submission, so a task that ends at once cannot run its removal before the
        // add and leave a stale entry.
        synchronized (QUERY_RUNNERS) {
        	QUERY_RUNNERS.add(task);
        }
        POOL.submit(task);
    }

    /**
     * @param uniqueId Unique id of the query.
     * @return true if at least one task for this query number is running.
     */
    public static boolean isQueryRunning(final int uniqueId) {
        synchronized (QUERY_RUNNERS) {
            // The cast holds because only submitRunner adds to this set, always with an
            // AbstractQuery.
            return QUERY_RUNNERS.stream().anyMatch(task -> ((AbstractQuery) task.getTask()).getUniqueId() == uniqueId);
        }
    }

    /**
     * Wait for sub queries to complete before submitting final query.
     *
     * @param query Query.- wait for sub queries to finish before submitting this one
     */
    private static void waitForSubQueriesCompleted(final QueryCommon query) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Adding sub query %d,%d subqueries=%d",
                    query.getUniqueId(), query.subId, query.sql.getSubQueryCount()));
        }
        synchronized (QUERIES_WAITING_FOR_SUB_QUERIES_LOCK) {
        	QUERIES_WAITING_FOR_SUB_QUERIES.add(query);
        }
    }

    /** Apply the action to each waiting or running query with this id. */
    private static void changeState(final int id, final Consumer<? super QueryCommon> action) {
        // The two locks are taken one after the other, never nested. The background thread holds
        // the waiting lock while submitRunner takes the runners lock, so nesting them here in the
        // opposite order could deadlock.
        synchronized (QUERIES_WAITING_FOR_SUB_QUERIES_LOCK) {
            QUERIES_WAITING_FOR_SUB_QUERIES.stream()
                    .filter(q -> q.getUniqueId() == id)
                    .forEach(action);
        }
        synchronized (QUERY_RUNNERS) {
            QUERY_RUNNERS.stream()
                    .filter(task -> ((AbstractQuery) task.getTask()).getUniqueId() == id)
                    .map(task -> (QueryCommon) task.getTask())
                    .forEach(action);
        }
    }

    /** Freeze all processes for the query. */
    public static void freeze(final int id) {
        // The property change is published before the waiting and running instances are frozen.
        QueryChangeHandler.sendQueryPropertyChange(id, 0, QueryProperty.FREEZING, true);
        changeState(id, QueryCommon::freeze);
    }

    /** Unfreeze all processes for the query. */
    public static void unfreeze(final int id) {
        QueryChangeHandler.sendQueryPropertyChange(id, 0, QueryProperty.FREEZING, false);
        changeState(id, QueryCommon::unfreeze);
    }

    /** @return the number of started queries that are frozen. */
    static long countRunningFrozenQueries() {
        synchronized (QUERY_RUNNERS) {
            // Tasks not yet started are left out even when frozen.
            return QUERY_RUNNERS.stream().filter(t -> t.isStarted() && ((QueryCommon) t.getTask()).isFrozen())
                    .count();
        }
    }

    /** Acquire hybrid permits and block until it's possible. */
    static void acquireHybrids() throws InterruptedException {
        // Blocks until a permit is free and throws if interrupted. Each acquire needs a matching
        // release; a Semaphore does not cap releases, so extra ones raise the available count
        // above NB_HYBRIDS.
        HYBRIDS.acquire();
    }

    /** Release one hybrid permit. */
    static void releaseHybrids() {
        HYBRIDS.release();
    }

    /** Release multiple hybrid permits. */
    static void releaseHybrids(final int permits) {
        HYBRIDS.release(permits);
    }

    /**
     * Start the query now if its sub queries are completed, otherwise queue it until they are.
     *
     * @param query start this request.
     */
    public static void startQuery(final QueryCommon query) {
        // A query with pending sub queries is queued and started later by the SubQueriesRunner
        // thread.
        if (query.getSql().subQueriesCompleted()) {
            startQueryNow(query);
        } else {
            Queries.waitForSubQueriesCompleted(query);
        }
    }

    /**
     * Effectively add the query in the submission process.
     *
     * @param query Query to start
     */
    private static void startQueryNow(final QueryCommon query) {
        // beforeSubmit must run before any task of the query is submitted.
        query.beforeSubmit();
        if (query.needOneCoreExecution()) {
        	submitOnOneCore(query);
        } else {
        	submitOnAllCores(query);
        }
    }

    /** check if there are sub-queries ready to add to query runners */
    static {
        // Started once when the class is loaded, this thread polls the waiting list about every 10
        // ms for the lifetime of the process.
        new Thread(() -> {
            while (true) {
                try {
                    // Killed queries are cleared before they are removed, so their resources are
                    // released before the list drops them.
                    synchronized (QUERIES_WAITING_FOR_SUB_QUERIES_LOCK) {
                        /** Clear killed queries. */
                        QUERIES_WAITING_FOR_SUB_QUERIES.stream().filter(Executor::isKilled)
                                .forEach(QueryCommon::clearQuery);

                        /** Remove killed queries. */
                        QUERIES_WAITING_FOR_SUB_QUERIES.removeIf(Executor::isKilled);

                        /** Start queries there is no more sub queries. */
                        final List<QueryCommon> toRun = QUERIES_WAITING_FOR_SUB_QUERIES.stream()
                                .filter(q -> q.sql.subQueriesCompleted() && !q.isFrozen())
                                .collect(Collectors.toList());

                        // toRun is collected first because removing from the list while streaming
                        // it would throw ConcurrentModificationException. Frozen queries stay
                        // queued until unfrozen.
                        for (final QueryCommon query : toRun) {
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug("[" + query.getUniqueId() + ", " + query.subId + "] " +
                                        "Starting Query in sub queries wait... ");
                            }
                            // Removed before starting so a query cannot be started twice by a
                            // later pass.
                            QUERIES_WAITING_FOR_SUB_QUERIES.remove(query);
                            Queries.startQueryNow(query);
                        }
                    }
                } catch (final Exception e) {
                    // Any failure is logged and the loop continues, so one bad query cannot stop
                    // the thread.
                    LOGGER.error("Query error.", e);
                }
                // The pause is outside the lock, so other threads can queue or change queries
                // meanwhile.
                Executor.pause(10);
            }
        }, "SubQueriesRunner").start();
    }

}
