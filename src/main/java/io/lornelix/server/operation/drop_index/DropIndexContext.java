/*
 * Tracks, per request, how many nodes answered a DROP INDEX compared with how many were sent one.
 * The master stores an instance as a request attribute under ATTRIBUTE_KEY, sets the sent count,
 * and bumps the counter on each reply. Its RequestSynchronizer uses areAllDropIndexFinished as the
 * condition for completion.
 */
package io.lornelix.server.operation.drop_index;

import io.lornelix.server.RequestSynchronizer;

import java.util.concurrent.atomic.AtomicInteger;

class DropIndexContext {

	static final String ATTRIBUTE_KEY = "io.lornelix.server.operation.drop_index.DropIndexContext";

	private final AtomicInteger dropIndexResponseCounter = new AtomicInteger();
	/**
	 * The synchronizer holds a method reference to this context, so it checks the live counter and
	 * node count.
	 */
	private final RequestSynchronizer requestSynchronizer = new RequestSynchronizer(this::areAllDropIndexFinished);
	private int submittedNodes;

	void setSubmittedNodes(int submittedNodes) {
		this.submittedNodes = submittedNodes;
	}

	RequestSynchronizer requestSynchronizer() {
		return requestSynchronizer;
	}

	void dropIndexResponseReceived() {
		this.dropIndexResponseCounter.incrementAndGet();
	}

	/**
	 * Uses <= so replies counted before setSubmittedNodes still count. With 3 nodes and 3 replies
	 * it returns true; with 0 nodes it is true at once.
	 */
	private boolean areAllDropIndexFinished() {
		return this.submittedNodes <= this.dropIndexResponseCounter.get();
	}

}
