/*
 * Tracks one license-update broadcast: how many requests were sent, and one result per node
 * address. Response callbacks store a result and signal the condition while holding the lock. The
 * waiting thread loops until the number of results reaches the sent count or its time runs out. A
 * second result for the same address replaces the first and does not raise the count.
 */
package io.lornelix.server.operation.update_license;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

class UpdateLicenseContext {

    private final Lock lock = new ReentrantLock();

    private final Condition responseReceived = lock.newCondition();

    private final AtomicInteger sentRequests = new AtomicInteger();

    private final Map<String, UpdateLicenseNodeResult> responses = new ConcurrentHashMap<>();

    private final String id;


    UpdateLicenseContext(String id) {
        this.id = id;
    }

    String id() {
        return id;
    }

    void setSentRequests(int sentRequests) {
        this.sentRequests.set(sentRequests);
    }

    public int sentRequests() {
        return sentRequests.get();
    }

    Map<String, UpdateLicenseNodeResult> nodeResults() {
        return responses;
    }

    /**
     * Returns normally on timeout. The caller detects missing replies afterwards by comparing
     * sentRequests with the result count. For example, 30000 ms becomes a budget of 30,000,000,000
     * ns.
     */
    void waitForResponses(long timeoutMilli) throws InterruptedException {
        long remainingNano = TimeUnit.MILLISECONDS.toNanos(timeoutMilli);
        lock.lock();
        try {
            while (sentRequests.get() > responses.size()) {
                if (remainingNano <= 0) {
                    return;
                }
                // awaitNanos returns the time still left, so each early or spurious wake-up
                // re-checks the count with a smaller budget.
                remainingNano = responseReceived.awaitNanos(remainingNano);
            }
        } finally {
            lock.unlock();
        }
    }

    void successResponseReceived(String nodeAddress) {
        lock.lock();
        try {
            // The result is stored and the signal sent under the same lock the waiter holds while
            // checking the count, so a signal cannot fall between its check and its await.
            responses.put(nodeAddress, new UpdateLicenseNodeResult());
            responseReceived.signalAll();
        } finally {
            lock.unlock();
        }
    }

    void failureResponseReceived(String nodeAddress, String errorMessage) {
        lock.lock();
        try {
            responses.put(nodeAddress, new UpdateLicenseNodeResult(errorMessage));
            responseReceived.signalAll();
        } finally {
            lock.unlock();
        }
    }

}
