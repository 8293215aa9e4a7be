/*
 * Runs Executors on a fixed pool of named threads and tracks each queued or running task, so that
 * stopTasks can call stopTask on all of them.
 */
package io.lornelix.exec;

import io.lornelix.util.NamedThreadFactory;

import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Ces tasks permettent l'arrêt des "tasks" à la demande
 *
 */
public class StoppableTaskThreadPool {

	private final ExecutorService threadPool;
	private final ConcurrentLinkedDeque<TaskExecutor> inPoolTasks = new ConcurrentLinkedDeque<>();

	public StoppableTaskThreadPool(final int nThreads, final String name) {
		this.threadPool = Executors.newFixedThreadPool(nThreads, new NamedThreadFactory(name));
	}

	public Future<?> submit(final Executor executor) {
		final TaskExecutor task = new TaskExecutor(executor, 0);
		inPoolTasks.add(task);
		return this.threadPool.submit(new Runnable() {

			@Override
			public void run() {
				try {
					// A task stopped before its thread picks it up is skipped. The finally block
					// drops the task from tracking even if run throws.
					if (!task.getTask().isStopped()) {
						task.run();
					}
				} finally {
					inPoolTasks.remove(task);
				}

			}
		});
	}

	public void stopTasks() {
		for (final TaskExecutor task : inPoolTasks) {
			task.getTask().stopTask();
		}
	}
}
