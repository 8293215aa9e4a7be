/*
 * Lets threads wait up to a limit for a supplied completion test, woken by statusUpdated once it
 * holds; a return does not prove completion, and a limit of 0 waits indefinitely.
 */
package io.lornelix.server;

import java.util.function.BooleanSupplier;

public class RequestSynchronizer {

    private final BooleanSupplier isCompletedFunction;

    public RequestSynchronizer(BooleanSupplier isCompletedFunction) {
        this.isCompletedFunction = isCompletedFunction;
    }

    public boolean isCompleted() {
        return isCompletedFunction.getAsBoolean();
    }

    public synchronized void waitForCompletion(long millis) throws InterruptedException {
        if (!isCompleted()) {
            this.wait(millis);
        }
    }

    public synchronized void statusUpdated() {
        if (isCompleted()) {
            this.notifyAll();
        }
    }

}
