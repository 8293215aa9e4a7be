/*
 * Runs insert tasks on a fixed pool while capping how many are queued or running at once: execute
 * blocks its caller until a semaphore slot is free, and each task gives its slot back when it
 * ends.
 */
package io.lornelix.server;

import io.lornelix.conf.ConfLimitOptions;
import io.lornelix.conf.ConfOtherOptions;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

public class InsertManager {
    private InsertManager() {
    };

    private final static Semaphore       INSERT_SLOTS  = new Semaphore(ConfLimitOptions.INSERT_QUEUE_NB_ROWS.getInt(), false);
    private final static ExecutorService INSERT_POOL = Executors.newFixedThreadPool(ConfOtherOptions.INSERT_POOL.getInt());

    /**
     * Example with 1000 slots and a pool of 4: four tasks run, 996 wait in the pool queue, and the
     * next call blocks. The release sits in finally so a throwing task still frees its slot; an
     * interrupted acquire throws before any slot is taken.
     */
    public static void execute(Runnable command) throws InterruptedException {
        INSERT_SLOTS.acquire();
        INSERT_POOL.execute(() -> {
            try {
                command.run();
            } finally {
                INSERT_SLOTS.release();
            }
        });
    }
}
