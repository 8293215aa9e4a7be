/*
 * Tracks one get-number-of-rows request. Each node's row count is stored by node id, and an error
 * flag marks a failed send. Every update notifies the OperationSynchronizer, whose completion
 * check is isCompleted, so waitForAllResponses returns once enough counts have arrived or any send
 * has failed.
 */
package io.lornelix.server.operation.number_of_rows;

import io.lornelix.server.operation.OperationSynchronizer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

class GetNumberOfRowsContext {

	private final Map<Integer, Long> rowCounters = new ConcurrentHashMap<>();
	private final AtomicBoolean nodeInError = new AtomicBoolean(false);
	private final OperationSynchronizer synchronizer = new OperationSynchronizer(this::isCompleted);
	private final String id;
	/**
	 * Set after sending, once the number of nodes the request actually went to is known.
	 */
	private int submittedNodes;

	GetNumberOfRowsContext(String id) {
		this.id = id;
	}

	void setSubmittedNodes(int submittedNodes) {
		this.submittedNodes = submittedNodes;
	}

	String id() {
		return id;
	}

	Map<Integer, Long> rowCounters() {
		return rowCounters;
	}

	boolean hasNodeInError() {
		return nodeInError.get();
	}

	void setNodeInError() {
		nodeInError.set(true);
		synchronizer.statusUpdated();
	}

	void addNodeResponse(int nodeId, long rowCount) {
		rowCounters.put(nodeId, rowCount);
		synchronizer.statusUpdated();
	}

	void waitForAllResponses(long timeoutMillis) throws InterruptedException, TimeoutException {
		synchronizer.waitForCompletion(timeoutMillis);
	}

	private boolean isCompleted() {
		if (nodeInError.get()) {
			return true;
		}
		// Example: with 3 submitted nodes, completion needs 3 distinct node ids. A repeat response
		// from one node overwrites its entry and does not count twice.
		return submittedNodes <= rowCounters.size();
	}

}
