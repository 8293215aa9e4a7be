/*
 * Tracks, for one fetch-stream request, how many INSERT messages the master sent to each node
 * against how many each node reports as executed, plus the nodes that reported an error. It is
 * stored as a request attribute under ATTRIBUTE_KEY. Message handlers add reports and signal
 * executedInsertsSynchronizer through statusUpdated. The master waits on it until every node not
 * in error has executed at least its submitted count.
 */
package io.lornelix.server.operation.synchronize.stream;

import io.lornelix.server.Request;
import io.lornelix.server.RequestSynchronizer;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

class FetchStreamContext {

	static final String ATTRIBUTE_KEY = "io.lornelix.server.operation.synchronize.stream.FetchStreamContext";

	/**
	 * Holds plain snapshot values, so later changes to the session's AtomicLong counters are not
	 * seen here.
	 */
	private final Map<Integer, Long> submittedInsertCounters = new ConcurrentHashMap<>();

	private final Map<Integer, AtomicLong> executedInsertCounters = new ConcurrentHashMap<>();

	private final Set<Integer> insertExecutionInError = ConcurrentHashMap.newKeySet();

	private final RequestSynchronizer executedInsertsSynchronizer = new RequestSynchronizer(this::areAllInsertsExecuted);

	private final int requestId;

	FetchStreamContext(Request request) {
		this.requestId = request.getId();
	}

	RequestSynchronizer executedInsertsSynchronizer() {
		return executedInsertsSynchronizer;
	}

	int requestId() {
		return requestId;
	}

	/**
	 * Submitted INSERT counters represent the number of INSERT messages sent to each NODE.
	 */
	void setNodeSubmittedInserts(Map<Integer, AtomicLong> nodeCounters) {
		// put replaces any earlier count for a node, so this is meant to be called once after all
		// insert tasks are done.
		nodeCounters.forEach((nodeId, counter) -> {
			submittedInsertCounters.put(nodeId, counter.get());
		});
	}

	/**
	 * Reports add up, and a report that arrives before setNodeSubmittedInserts is kept in its
	 * counter.
	 */
	void addNodeExecutedInserts(int nodeId, long counter) {
		executedInsertCounter(nodeId).addAndGet(counter);
		executedInsertsSynchronizer.statusUpdated();
	}

	void addNodeInsertExecutionInError(int nodeId) {
		insertExecutionInError.add(nodeId);
		executedInsertsSynchronizer.statusUpdated();
	}

	private boolean areAllInsertsExecuted() {
		// Nodes in error are skipped; with no submitted counts, allMatch is true. Example: node 1
		// submitted 5 and reported 3, which gives false; a further report of 2 makes it true.
		return submittedInsertCounters.entrySet().stream().filter(entry -> ! insertExecutionInError.contains(entry.getKey())).allMatch(entry -> {
			Integer nodeId = entry.getKey();
			long submittedInserts = entry.getValue();
			long executedInserts = executedInsertCounter(nodeId).get();
			return submittedInserts <= executedInserts;
		});
	}

	private AtomicLong executedInsertCounter(int nodeId) {
		return executedInsertCounters.computeIfAbsent(nodeId, key -> new AtomicLong());
	}
}
