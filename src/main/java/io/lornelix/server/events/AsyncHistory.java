/*
 * Runs history additions for journal lists on one background thread shared by every instance, and
 * lets callers wait for the additions submitted so far. addToHistory bumps the submitted counter
 * before queuing, and each task bumps the completed counter in a finally block and wakes waiters,
 * so a failing addHistory still counts as done. waitForSubmittedTaskCompleted snapshots the
 * submitted count and blocks under the lock until the completed count reaches it or the time
 * budget runs out.
 */
package io.lornelix.server.events;

import io.lornelix.util.NamedThreadFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

class AsyncHistory {
	private static final ExecutorService ASYNC_EXECUTOR  = Executors.newSingleThreadExecutor(new NamedThreadFactory("AsyncHistory"));

	private final Lock lock = new ReentrantLock();
	private final Condition completedUpdated = lock.newCondition();

	private final AtomicLong submittedTaskCounter = new AtomicLong();
	private final AtomicLong completedTaskCounter = new AtomicLong();

	<T extends JournalEvent> void addToHistory(final JournalList<T> journalList, final T event) {
		submittedTaskCounter.incrementAndGet();
		ASYNC_EXECUTOR.submit(() -> doAddToHistory(journalList, event));
	}

	private <T extends JournalEvent> void doAddToHistory(final JournalList<T> journalList, final T event) {
		try {
			journalList.addHistory(event);
		} finally {
			incrementCompleted();
		}
	}

	private void incrementCompleted() {
		completedTaskCounter.incrementAndGet();
		lock.lock();
		try {
			completedUpdated.signalAll();
		} finally {
			lock.unlock();
		}
	}

	void waitForSubmittedTaskCompleted(long maxWaitTimeNano) throws InterruptedException {
		long currentSubmitted = submittedTaskCounter.get();
		long remainingNano = maxWaitTimeNano;
		lock.lock();
		try {
			while(currentSubmitted > completedTaskCounter.get()) {
				if(remainingNano <= 0) return;
				// awaitNanos returns the time left, so wakeups never stretch the total wait past
				// the budget.
				remainingNano = completedUpdated.awaitNanos(remainingNano);
			}
		} finally {
			lock.unlock();
		}
	}
}
