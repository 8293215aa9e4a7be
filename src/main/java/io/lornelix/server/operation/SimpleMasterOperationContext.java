/*
 * Counts responses for one operation and lets a caller wait on the synchronizer until the count
 * reaches the number of submitted nodes. Each responseReceived call bumps the counter and then
 * signals the synchronizer.
 */
package io.lornelix.server.operation;

import io.lornelix.server.RequestSynchronizer;

import java.util.concurrent.atomic.AtomicInteger;

public class SimpleMasterOperationContext {

    private final AtomicInteger responseReceivedCounter = new AtomicInteger();

    private final RequestSynchronizer responseReceivedSynchronizer =
            new RequestSynchronizer(this::areAllResponseReceived);

    private int submittedNodes;

    public void setSubmittedNodes(int submittedNodes) {
        this.submittedNodes = submittedNodes;
    }

    public RequestSynchronizer responseReceivedSynchronizer() {
        return this.responseReceivedSynchronizer;
    }

    public void responseReceived() {
        this.responseReceivedCounter.incrementAndGet();
        this.responseReceivedSynchronizer.statusUpdated();
    }

    private boolean areAllResponseReceived() {
        // While submittedNodes is still 0 this is already true, so set it before waiting.
        return this.submittedNodes <= this.responseReceivedCounter.get();
    }
}
