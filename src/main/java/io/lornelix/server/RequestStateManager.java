/*
 * Runs an action only while a flag holds; because both methods lock the instance, no action is
 * still running or starts once noMoreRunning returns.
 */
package io.lornelix.server;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

class RequestStateManager {

    private final AtomicBoolean running = new AtomicBoolean(true);

    synchronized void noMoreRunning() {
        running.set(false);
    }

    synchronized void doIfRunning(Callable<Void> action) throws Exception {
        if (running.get()) {
            action.call();
        }
    }
}
