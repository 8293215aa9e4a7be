/*
 * Tracks the progress of one distributed delete: how many nodes were sent the request, which nodes
 * reported started queries and how many, how many nodes failed, and how many queries each node has
 * finished. Two synchronizers wrap conditions over this state. The first is met once every
 * submitted node has answered or any node has failed. The second is met once each node that
 * answered has finished all the queries it started. Every mutator updates its counter before
 * calling statusUpdated, so the matching condition sees the new value.
 */
package io.lornelix.server.operation.delete;

import io.lornelix.server.RequestSynchronizer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Keeps notifying tasks and create synchronizer
 */
class DeleteContext {

    static final String ATTRIBUTE_KEY = "io.lornelix.server.operation.delete.DeleteContext";

    /**
     * Maps a node id to the number of delete queries that node started. Put replaces any earlier
     * value, so the map size counts distinct answering nodes.
     */
    private final Map<Integer, Integer> startedDeleteQueryCounters = new ConcurrentHashMap<>();
    private final AtomicInteger deleteOnError = new AtomicInteger();
    private final Map<Integer, AtomicInteger> finishedDeleteQueryCounters = new ConcurrentHashMap<>();

    private final RequestSynchronizer startedDeleteQuerySynchronizer = new RequestSynchronizer(this::areAllDeleteQueriesStarted);
    private final RequestSynchronizer finishedDeleteQuerySynchronizer = new RequestSynchronizer(this::areAllDeleteQueriesFinished);

    private int submittedNodes;

    void setSubmittedNodes(final int submittedNodes) {
        this.submittedNodes = submittedNodes;
    }

    RequestSynchronizer startedDeleteQuerySynchronizer() {
        return startedDeleteQuerySynchronizer;
    }

    RequestSynchronizer finishedDeleteQuerySynchronizer() {
        return finishedDeleteQuerySynchronizer;
    }

    void addStartedDeleteQueries(final int nodeId, final int counter) {
        this.startedDeleteQueryCounters.put(nodeId, counter);
        this.startedDeleteQuerySynchronizer.statusUpdated();
    }

    void addDeleteOnError() {
        this.deleteOnError.incrementAndGet();
        this.startedDeleteQuerySynchronizer.statusUpdated();
    }

    void incrementFinishedDeleteQuery(final int nodeId) {
        finishedDeleteQueryCounter(nodeId).incrementAndGet();
        this.finishedDeleteQuerySynchronizer.statusUpdated();
    }

    private boolean areAllDeleteQueriesStarted() {
        // we should stop waiting if
        //   * one node return an error (no task will be executed on nodes)
        //   * ALL the nodes have fired tasks
        return 0 < deleteOnError.get() || submittedNodes <= this.startedDeleteQueryCounters.size();
    }

    /**
     * Nodes that failed have no entry and never block this check, and with no entries at all
     * allMatch returns true. Example: node 4 started 2 queries and finished 1, so the check is
     * false until the second notification makes 2 <= 2.
     */
    private boolean areAllDeleteQueriesFinished() {
        return startedDeleteQueryCounters.entrySet().stream().allMatch(entry -> {
            final Integer nodeId = entry.getKey();
            final int startedQueries = entry.getValue();
            final int finishedQueries = finishedDeleteQueryCounter(nodeId).get();
            return startedQueries <= finishedQueries;
        });
    }

    /**
     * Creates a zero counter on first use, so the finished check can run for a node before its
     * first notification arrives.
     */
    private AtomicInteger finishedDeleteQueryCounter(final int nodeId) {
        return finishedDeleteQueryCounters.computeIfAbsent(nodeId, key -> new AtomicInteger());
    }

}
