package io.lornelix.server.operation.synchronize.partition;

import io.lornelix.server.RequestSynchronizer;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * <p>Holds some execution context/state during a partition sync operation.</p>
 */
class PartitionSynchronizeContext {

  /**
   * Instance attribute key, to retrieve context in request as attribute.
   */
  static final String ATTRIBUTE_KEY = "io.lornelix.server.operation.synchronize.partition.PartitionSynchronizeContext";

  /**
   * Counters related to execution of insert row command on distant nodes.
   */
  private final Map<Integer, Long> submittedInsertCounters = new ConcurrentHashMap<>();
  private final Map<Integer, AtomicLong> executedInsertCounters = new ConcurrentHashMap<>();

  /**
   * If this set is not empty, this is reflecting some errors in the distant insert execution processes.
   */
  private final Set<Integer> insertExecutionInError = ConcurrentHashMap.newKeySet();

  /**
   * A RequestSynchronizer instantiated with a method corresponding to: check all inserts are executed.
   */
  private final RequestSynchronizer executedInsertsSynchronizer = new RequestSynchronizer(this::areAllInsertsExecuted);

  RequestSynchronizer executedInsertsSynchronizer() {
    return executedInsertsSynchronizer;
  }

  /**
   * Put into context counters for each distant nodes of the cluster, related to the submission of insert command.
   *
   * @param counters The map of submission counters by nodeId
   */
  void initSubmittedInsertCounters(final Map<Integer, AtomicLong> counters) {
    counters.forEach((nodeId, counter) -> {
      submittedInsertCounters.put(nodeId, counter.get());
    });
  }

  /**
   * Called back at event reception, increments from the distant node the execution counter, and unlocks the request in execution watcher.
   *
   * @param nodeId                         node emitting the notification
   * @param executedInsertsNotificationCnt It emits the current inserts execution counter to notify
   */
  void addNodeExecutedInserts(final int nodeId, final long executedInsertsNotificationCnt) {
    executedInsertCounter(nodeId).addAndGet(executedInsertsNotificationCnt);
    executedInsertsSynchronizer.statusUpdated();
  }

  /**
   * Called back at event reception, increment general errors, and unlocks the request in execution watcher.
   * We do not count related errors.
   *
   * @param nodeId Node emitting this error node execution notification in error
   */
  void addNodeInsertExecutionInError(final int nodeId) {
    insertExecutionInError.add(nodeId);
    executedInsertsSynchronizer.statusUpdated();
  }

  /**
   * Check all submitted inserts to distant nodes have been executed.
   * Also check the stream or protocol are not in error.
   *
   * @return true if all running insert commands have been executed
   */
  private boolean areAllInsertsExecuted() {
    return submittedInsertCounters.entrySet().stream()
        .filter(entry -> !insertExecutionInError.contains(entry.getKey()))
        .allMatch(entry -> {
          final Integer nodeId = entry.getKey();
          final long submittedInserts = entry.getValue();
          final long executedInserts = executedInsertCounter(nodeId).get();
          return submittedInserts <= executedInserts;
        });
  }

  private AtomicLong executedInsertCounter(int nodeId) {
    return executedInsertCounters.computeIfAbsent(nodeId, key -> new AtomicLong());
  }

  /**
   * True if some inserts have been submitted (false if no data to insert).
   *
   * @return True if some inserts have been submitted
   */
  boolean hasSubmittedInserts() {
    return submittedInsertCounters.values().stream().anyMatch(counter -> 0 < counter);
  }
}
