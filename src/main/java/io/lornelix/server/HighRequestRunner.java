/*
 * Limits how many costly requests run at once. askToken lets a request run when a permit of the
 * QUERIES_HIGH semaphore is free. Otherwise it freezes the request in a FIFO queue, or kills it
 * when that queue is full. receiveRequestCompleted ends a request and hands its permit straight to
 * the oldest frozen request, unfreezing it, or returns the permit when none waits. Completions are
 * remembered for ten minutes so that a token request arriving after its own completion is ignored.
 * The shared set, queue and map are only touched from synchronized methods of the single instance.
 */
package io.lornelix.server;

import io.lornelix.KillQueryManager;
import io.lornelix.conf.ConfQueryOptions;
import io.lornelix.i18n.I18n;
import io.lornelix.server.operation.high_query.HighQueryMasterOperation;
import io.lornelix.server.query.Queries;
import io.lornelix.util.NamedThreadFactory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HighRequestRunner {
    private static final Logger      LOGGER                   = LogManager.getLogger(HighRequestRunner.class);
    private static final ExecutorService POOL                       = Executors.newSingleThreadExecutor(new NamedThreadFactory("CompletedRequest"));
    /**
     * One permit per request allowed to run at once. A permit is held from askToken until that
     * request completes, and it can pass directly to a frozen request without ever being released.
     */
    private final        Semaphore   HIGH_COST                = new Semaphore(ConfQueryOptions.QUERIES_HIGH.getInt());
    private final        Set<Integer> runningQueries                  = new HashSet<>();
    private final        Queue<Integer> pendingQueries                  = new LinkedList<>();
    /**
     * In nanoseconds, to match System.nanoTime: 10 × 60 × 10^9 = 6 × 10^11 ns.
     */
    private final        long        DELAY                    = 10L * (long) 60 * (long) 1000 * (long) 1000 * (long) 1000; //10 minutes
    /**
     * Keyed by request id. An entry is added on each completion and purged by clearCompleted once
     * it is older than DELAY.
     */
    private final        Map<Integer, CompletedQuery> completedQueries = new HashMap<>();

    //Singleton
    private HighRequestRunner() {
    }

    public static HighRequestRunner getInstance() {
        return HighRequestRunnerHolder.INSTANCE;
    }

    // Holder
    private static class HighRequestRunnerHolder {
        /**
         * Created on the first getInstance call; class initialization makes that creation happen
         * once.
         */
        private static final HighRequestRunner INSTANCE = new HighRequestRunner();
    }

    /**
     * Ids already running or frozen are ignored, so repeated calls for one request take at most
     * one permit or queue slot. Example with QUERIES_HIGH 2 and QUERIES_HIGH_FROZEN 3: the first
     * two requests run and the next three are frozen. A sixth request is killed while all five are
     * still outstanding.
     */
    public synchronized void askToken(int requestId) {
        if (runningQueries.contains(requestId) || pendingQueries.contains(requestId)) {
            return;
        }

        // A completion can arrive before the token request, and such a request must not take a
        // permit that no later completion would give back.
        if (alreadyCompleted(requestId)) {
            return;
        }

        if (HIGH_COST.tryAcquire()) { // runnable
            LOGGER.info(String.format("Token acquired by request %d", requestId));
            runningQueries.add(requestId);
            return;
        }

        // The size is checked before adding, so at most QUERIES_HIGH_FROZEN requests wait; the
        // killed request is never queued.
        if (pendingQueries.size() >= ConfQueryOptions.QUERIES_HIGH_FROZEN.getInt()) { // too much waiting frozen request
            // kill
            KillQueryManager.kill(requestId, "", I18n.getCaption("error.big-request.system-overheat"));
            return;
        }
        pendingQueries.add(requestId);

        HighQueryMasterOperation.freezeQuery(requestId);

        LOGGER.info(String.format("Freezing request %d, still %d frozen completed %d", requestId, pendingQueries.size(), completedQueries.size()));
        runningQueries.stream().forEach(i ->
                        LOGGER.info(String.format("  Running %d", i))
        );

    }

    /**
     * Runs the notification on the single CompletedRequest thread, so the caller returns at once
     * and notifications go out one at a time in submission order.
     */
    public static void requestCompleted(int requestId) {
        POOL.submit(() ->
                        doSendRequest(requestId)
        );
    }

    private static void doSendRequest(int requestId) {
        HighQueryMasterOperation.requestCompleted(requestId);
    }

    /**
     * Records the completion first, even for an unknown id, so a later askToken for it is ignored;
     * a frozen request that completes just leaves the queue. For a running request the permit is
     * handed over: the oldest frozen id becomes running and is unfrozen, so the permit count is
     * unchanged. With nothing waiting, the permit is released instead.
     */
    public synchronized void receiveRequestCompleted(int requestId) {
        boolean isRunning = runningQueries.contains(requestId);
        LOGGER.info(String.format("Request completion %d (running %b), still %d frozen", requestId, isRunning, pendingQueries.size()));
        // Entries are purged here on each completion and nowhere else.
        clearCompleted();
        completedQueries.put(requestId, new CompletedQuery(requestId)); // store since we may receive completion before freeze
        pendingQueries.remove(requestId);

        if (!isRunning) {
            // query was not running so nothing else to do
            return;
        }

        runningQueries.remove(requestId);

        if (pendingQueries.isEmpty()) {
            // release token only for running query
            HIGH_COST.release();
            return;
        }

        // poll yields the oldest frozen id; the emptiness check above keeps it from being null
        // before unboxing.
        int nextId = pendingQueries.poll();
        LOGGER.info(String.format("Unfreezing request %d, still %d frozen", nextId, pendingQueries.size()));
        runningQueries.stream().forEach(i ->
                        LOGGER.info(String.format("  Running %d", i))
        );
        runningQueries.add(nextId);
        HighQueryMasterOperation.unfreezeQuery(nextId);
    }

    public synchronized void freeze(int requestId) {
        Queries.freeze(requestId);
    }

    public synchronized void unfreeze(int requestId) {
        Queries.unfreeze(requestId);
    }

    private boolean alreadyCompleted(int requestId) {
        return completedQueries.containsKey(requestId);
    }

    private void clearCompleted() {
        long now = System.nanoTime();
        // An entry is kept while timestamp + DELAY >= now, so one stamped at t is dropped by the
        // first purge after t + 10 minutes.
        completedQueries.entrySet().removeIf(e ->
                        e.getValue().getTimestamp() + DELAY < now
        );
    }

    /**
     * Completion record; the nanoTime stamp taken at construction is what clearCompleted ages.
     */
    private static class CompletedQuery {
        private final int id;
        private final long timestamp;

        public CompletedQuery(int id) {
            this.id = id;
            this.timestamp = System.nanoTime();
        }

        public int getId() {
            return id;
        }

        public long getTimestamp() {
            return timestamp;
        }
    }
}
