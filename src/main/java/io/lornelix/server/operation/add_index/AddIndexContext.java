/*
 * Tracks a multi-node add-index operation through its phases: index definition, add index with
 * per-node submitted insert counts, executed inserts, commit index and add index done. Each
 * recording method updates an atomic counter or set and then signals the matching
 * RequestSynchronizer, whose completion check compares the counters with submittedNodes or
 * submittedAddIndex. It also keeps a name-already-exists flag and the first fatal error reported.
 */
package io.lornelix.server.operation.add_index;

import io.lornelix.server.RequestSynchronizer;
import io.lornelix.server.net.message.AddIndexDefinitionErrorResponse;
import io.lornelix.server.operation.common.FatalError;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

class AddIndexContext {

    static final String ATTRIBUTE_KEY = "io.lornelix.server.operation.add_index.AddIndexContext";
    private final AtomicBoolean nameAlreadyExists = new AtomicBoolean();
    private final AtomicInteger addIndexDefinitionFinishedCounter = new AtomicInteger();
    private final AtomicInteger addIndexFinishedCounter = new AtomicInteger();
    /**
     * Holds, per node id, the inserts reported as submitted, summed over every
     * addNodeSubmittedInserts call; for example 4 then 6 for node 1 gives 10.
     */
    private final Map<Integer, AtomicLong> submittedInsertCounters = new ConcurrentHashMap<>();
    private final Map<Integer, AtomicLong> executedInsertCounters = new ConcurrentHashMap<>();
    /**
     * Holds the ids of nodes whose insert execution failed; they are left out of the
     * executed-inserts check, so a failed node cannot keep that wait open.
     */
    private final Set<Integer> insertExecutionInError = ConcurrentHashMap.newKeySet();
    private final AtomicInteger commitIndexDoneFinishedCounter = new AtomicInteger();
    private final AtomicInteger addIndexDoneFinishedCounter = new AtomicInteger();
    private final AtomicReference<FatalError> fatalError = new AtomicReference<>();
    private final RequestSynchronizer addIndexDefinitionFinishedSynchronizer =
            new RequestSynchronizer(this::areAllAddIndexDefinitionFinished);
    private final RequestSynchronizer addIndexFinishedSynchronizer =
            new RequestSynchronizer(this::areAllAddIndexFinished);
    private final RequestSynchronizer executedInsertsSynchronizer =
            new RequestSynchronizer(this::areAllInsertsExecuted);
    private final RequestSynchronizer commitIndexFinishedSynchronizer =
            new RequestSynchronizer(this::areAllCommitIndexFinished);
    private final RequestSynchronizer addIndexDoneFinishedSynchronizer =
            new RequestSynchronizer(this::areAllAddIndexDoneFinished);
    /**
     * Both targets start at 0, which makes the matching checks true at once, so they must be set
     * before any wait on their synchronizers.
     */
    private int submittedNodes;
    private int submittedAddIndex;

    void setSubmittedNodes(int submittedNodes) {
        this.submittedNodes = submittedNodes;
    }

    void setSubmittedAddIndex(int submittedAddIndex) {
        this.submittedAddIndex = submittedAddIndex;
    }

    boolean isNameAlreadyExists() {
        return this.nameAlreadyExists.get();
    }

    RequestSynchronizer addIndexDefinitionFinishedSynchronizer() {
        return this.addIndexDefinitionFinishedSynchronizer;
    }

    RequestSynchronizer addIndexFinishedSynchronizer() {
        return this.addIndexFinishedSynchronizer;
    }

    RequestSynchronizer executedInsertsSynchronizer() {
        return this.executedInsertsSynchronizer;
    }

    RequestSynchronizer commitIndexFinishedSynchronizer() {
        return this.commitIndexFinishedSynchronizer;
    }

    RequestSynchronizer addIndexDoneFinishedSynchronizer() {
        return this.addIndexDoneFinishedSynchronizer;
    }

    /**
     * Records an add-index finish that brought no insert counts; it still counts toward
     * submittedAddIndex.
     */
    void addNodeSubmittedInserts() {
        addNodeSubmittedInserts(Collections.emptyMap());
    }

    void addNodeSubmittedInserts(Map<Integer, Long> nodeCounters) {
        nodeCounters.forEach((nodeId, counter) ->
                this.submittedInsertCounters.computeIfAbsent(nodeId, key -> new AtomicLong())
                        .addAndGet(counter));
        // Counters are merged before the increment and the signal, so a woken waiter sees this
        // node's counts.
        this.addIndexFinishedCounter.incrementAndGet();
        this.addIndexFinishedSynchronizer.statusUpdated();
    }

    private boolean areAllAddIndexFinished() {
        return this.submittedAddIndex <= this.addIndexFinishedCounter.get();
    }

    void addNodeExecutedInserts(int nodeId, long counter) {
        executedInsertCounter(nodeId).addAndGet(counter);
        this.executedInsertsSynchronizer.statusUpdated();
    }

    void addNodeInsertExecutionInError(int nodeId) {
        this.insertExecutionInError.add(nodeId);
        this.executedInsertsSynchronizer.statusUpdated();
    }

    void addIndexDefinitionFinished() {
        this.addIndexDefinitionFinishedCounter.incrementAndGet();
        this.addIndexDefinitionFinishedSynchronizer.statusUpdated();
    }

    /**
     * A NAME_ALREADY_EXISTS error sets the flag, and any error type still counts as a finished
     * definition so the wait can end.
     */
    void addIndexDefinitionFinished(AddIndexDefinitionErrorResponse.ErrorType errorType) {
        if (AddIndexDefinitionErrorResponse.ErrorType.NAME_ALREADY_EXISTS == errorType) {
            this.nameAlreadyExists.set(true);
        }

        addIndexDefinitionFinished();
    }

    void setFatalError(FatalError fatalError) {
        // Only the first error is kept, because compareAndSet succeeds only while the reference is
        // still null.
        this.fatalError.compareAndSet(null, fatalError);
    }

    FatalError fatalError() {
        return this.fatalError.get();
    }

    private boolean areAllAddIndexDefinitionFinished() {
        return this.submittedNodes <= this.addIndexDefinitionFinishedCounter.get();
    }

    private boolean areAllInsertsExecuted() {
        // True when every node that has submitted inserts and no error has executed at least as
        // many. For example, submitted {1:10, 2:5} with executed {1:10, 2:3} is false, and it
        // turns true once node 2 is marked in error. Nodes never reported as submitted are not
        // checked.
        return this.submittedInsertCounters.entrySet().stream()
                .filter(entry -> !this.insertExecutionInError.contains(entry.getKey()))
                .allMatch(entry -> {
                    Integer nodeId = entry.getKey();
                    long submittedInserts = entry.getValue().get();
                    long executedInserts = executedInsertCounter(nodeId).get();
                    return submittedInserts <= executedInserts;
                });
    }

    private AtomicLong executedInsertCounter(int nodeId) {
        // Creates a zero counter on first use, so a check made before any executed report reads 0
        // rather than failing.
        return this.executedInsertCounters.computeIfAbsent(nodeId, key -> new AtomicLong());
    }

    void commitIndexFinished() {
        // Feeds areAllCommitIndexFinished, which waits for one commit finish per submitted node.
        this.commitIndexDoneFinishedCounter.incrementAndGet();
        this.commitIndexFinishedSynchronizer.statusUpdated();
    }

    private boolean areAllCommitIndexFinished() {
        return this.submittedNodes <= this.commitIndexDoneFinishedCounter.get();
    }

    void addIndexDoneFinished() {
        this.addIndexDoneFinishedCounter.incrementAndGet();
        this.addIndexDoneFinishedSynchronizer.statusUpdated();
    }

    private boolean areAllAddIndexDoneFinished() {
        return this.submittedNodes <= this.addIndexDoneFinishedCounter.get();
    }
}
