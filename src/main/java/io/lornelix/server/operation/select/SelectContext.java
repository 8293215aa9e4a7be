/*
 * Tracks, for each sub-request id, how many node queries have finished, how many lines those nodes
 * reported sending, and how many lines the master has processed. It exposes RequestSynchronizer
 * instances whose conditions read these counters. A caller sets the submitted node count and then
 * waits on the finished-queries synchronizer followed by the processed-lines synchronizer, while
 * finishedQuery and incrementProcessedLines update the counters and signal the matching
 * synchronizer. A send-failure flag makes the finished-queries condition true at once, and close
 * deactivates the context and closes every opened send-row session.
 */
package io.lornelix.server.operation.select;

import io.lornelix.server.RequestSynchronizer;
import io.lornelix.server.SendRowSession;
import io.lornelix.tree.SQL;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Keeps track of processed lines / finished queries for a SELECT request.
 *
 * @see io.lornelix.server.Request
 */
@SuppressWarnings("checkstyle:VisibilityModifier")
class SelectContext implements AutoCloseable {
    /**
     * Key under which the context is stored as a request attribute, so the network handlers can
     * find it from the root request.
     */
    static final String ATTRIBUTE_KEY = SelectContext.class.getName();
    private final int requestId;

    // once inactive, no new send-row-session may be opened
    private final AtomicBoolean active = new AtomicBoolean(true);

    /**
     * All maps are keyed by sub-request id, where 0 stands for the root request itself.
     */
    private final Map<Integer, AtomicInteger> finishedQueryCounters =
        new ConcurrentHashMap<>();

    private final AtomicBoolean failedToSendSelectOperation = new AtomicBoolean(false);

    private final Map<Integer, AtomicLong> submittedLineCounters =
        new ConcurrentHashMap<>();

    private final Map<Integer, AtomicLong> processedLineCounters =
        new ConcurrentHashMap<>();

    private final Map<Integer, RequestSynchronizer> finishedQueriesSynchronizers =
        new ConcurrentHashMap<>();

    private final Map<Integer, RequestSynchronizer> processedLinesSynchronizers =
        new ConcurrentHashMap<>();

    private final Map<Integer, SendRowSession> sendRowSessions = new ConcurrentHashMap<>();

    /**
     * Each sub-request's finished count is compared against this value, so it must be set before
     * anyone waits on a finished-queries synchronizer.
     */
    private int submittedNodes;


    SelectContext(int requestId) {
        this.requestId = requestId;
    }

    void setSubmittedNodes(int submittedNodes) {
        this.submittedNodes = submittedNodes;
    }

    /**
     * computeIfAbsent makes the waiter and finishedQuery share one synchronizer instance, so
     * statusUpdated reaches the thread that is waiting.
     */
    RequestSynchronizer finishedQueriesSynchronizer(int subRequestId) {
        return finishedQueriesSynchronizers.computeIfAbsent(subRequestId,
            key -> new RequestSynchronizer(() -> areAllQueriesFinished(key)));
    }

    RequestSynchronizer processedLinesSynchronizer(int subRequestId) {
        return processedLinesSynchronizers.computeIfAbsent(subRequestId,
            key -> new RequestSynchronizer(() -> areAllLinesProcessed(key)));
    }

    void finishedQuery(int subRequestId, long submittedLines) {
        // Submitted lines are added before the finish count is incremented, so once the finish
        // condition holds, the line total already includes this node.
        submittedLineCounters.computeIfAbsent(subRequestId, key -> new AtomicLong()).addAndGet(submittedLines);

        finishedQueryCounters.computeIfAbsent(subRequestId, key -> new AtomicInteger()).incrementAndGet();

        finishedQueriesSynchronizer(subRequestId).statusUpdated();
    }


    void failedToSendSelectOperation() {
        failedToSendSelectOperation.set(true);
        // Only synchronizers created so far are woken; any created later see the flag and report
        // finished at once.
        finishedQueriesSynchronizers.values().forEach(RequestSynchronizer::statusUpdated);
    }

    void incrementProcessedLines(int subRequestId, long processedLines) {
        processedLineCounters.computeIfAbsent(subRequestId, key -> new AtomicLong()).addAndGet(processedLines);

        processedLinesSynchronizer(subRequestId).statusUpdated();
    }

    /**
     * Synchronized with close so that no session can be created while close is closing and
     * clearing the existing ones.
     */
    synchronized SendRowSession sendRowSession(int subRequestId, SQL.Type[] type) {
        if (!active.get()) {
            throw new IllegalStateException("SelectContext is no longer active, opening send-row-session is not allowed.");
        }

        return sendRowSessions.computeIfAbsent(subRequestId, key -> new SendRowSession(requestId, subRequestId, type));
    }


    private boolean areAllQueriesFinished(int subRequestId) {
        // Stop waiting for the queries to finish if the SELECT
        // query could not be sent to the nodes.
        if (failedToSendSelectOperation.get()) {
            return true;
        }

        AtomicInteger counter = finishedQueryCounters.get(subRequestId);
        if (null == counter) {
            return false;
        }

        // With 3 submitted nodes, two finish responses give 3 <= 2, which is false, and the third
        // gives 3 <= 3, which is true.
        return submittedNodes <= counter.get();
    }

    private boolean areAllLinesProcessed(int subRequestId) {
        AtomicLong submittedCounter = submittedLineCounters.get(subRequestId);
        if (null == submittedCounter) {
            // no lines submitted, can continue.
            return true;
        }

        AtomicLong processedCounter = processedLineCounters.get(subRequestId);
        if (null == processedCounter) {
            // Nothing has been processed yet, so this is done only if the nodes reported sending
            // zero lines.
            return submittedCounter.get() <= 0;
        }

        // With 100 submitted lines and 60 processed, the caller keeps waiting until 100 lines have
        // been processed.
        return submittedCounter.get() <= processedCounter.get();
    }

    @Override
    public synchronized void close() throws Exception {
        active.set(false);
        sendRowSessions.values().forEach(SendRowSession::close);
        sendRowSessions.clear();
    }
}
