/*
 * Holds the state the master gathers for one index-state query: one response per node id, a
 * send-error flag and the number of nodes the query was sent to. Each recorded response or send
 * error wakes the synchronizer. The synchronizer treats the wait as over once an error is flagged
 * or enough responses have arrived.
 */
package io.lornelix.server.operation.index_state;

import io.lornelix.server.RequestSynchronizer;
import io.lornelix.server.net.message.IndexStateResponse;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

class IndexStateContext {

	/**
	 * Key under which this context is stored as a request attribute, so the network response
	 * handler can find it.
	 */
	static final String ATTRIBUTE_KEY = IndexStateContext.class.getName();

	private final AtomicBoolean errorOnSendIndexStateRequest = new AtomicBoolean();
	private final Map<Integer, IndexStateResponse> indexStateResponses = new ConcurrentHashMap<>();
	private final RequestSynchronizer receivedResponsesSynchronizer = new RequestSynchronizer(this::areAllResponsesReceived);
	private int submittedNodes;

	void setSubmittedNodes(int submittedNodes) {
		this.submittedNodes = submittedNodes;
	}

	boolean hasErrorOnSendIndexStateRequest() {
		return errorOnSendIndexStateRequest.get();
	}

	Map<Integer, IndexStateResponse> indexStateResponses() {
		return indexStateResponses;
	}

	RequestSynchronizer receivedResponsesSynchronizer() {
		return receivedResponsesSynchronizer;
	}

	void setErrorOnSendIndexStateRequest() {
		errorOnSendIndexStateRequest.set(true);
		receivedResponsesSynchronizer.statusUpdated();
	}

	void addIndexStateResponse(int nodeId, IndexStateResponse response) {
		indexStateResponses.put(nodeId, response);
		receivedResponsesSynchronizer.statusUpdated();
	}

	/**
	 * The wait is done when a send failed or when responses at least equal the submitted count, so
	 * with zero submitted nodes it is done at once.
	 */
	private boolean areAllResponsesReceived() {
		return errorOnSendIndexStateRequest.get()
				|| submittedNodes <= indexStateResponses.size();
	}
}
