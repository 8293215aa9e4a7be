/*
 * Blocks a caller until a supplied completion check turns true or a timeout passes, and
 * statusUpdated wakes the waiters so they recheck.
 */
package io.lornelix.server.operation;

import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;

public class OperationSynchronizer {
    private final BooleanSupplier isCompletedFunction;

    public OperationSynchronizer(BooleanSupplier isCompletedFunction) {
        this.isCompletedFunction = isCompletedFunction;
    }

    public synchronized void waitForCompletion(long timeoutMillis) throws InterruptedException, TimeoutException {
        long expirationMillis = System.nanoTime() / 1_000_000 + timeoutMillis;
        while (!isCompletedFunction.getAsBoolean()) {
            long remainingTime = expirationMillis - System.nanoTime() / 1_000_000;
            // This check comes before waiting because wait(0) would block with no limit, so a
            // timeout of 0 fails at once unless the check already holds.
            if (0 >= remainingTime) {
                throw new TimeoutException("Unable to synchronize operation in the given time");
            }
            this.wait(remainingTime);
        }
    }

    public synchronized void statusUpdated() {
        this.notifyAll();
    }
}
