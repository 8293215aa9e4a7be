/*
 * Wraps an Executor as a Runnable. run calls startRun, then execute unless the task is already
 * killed, and records any exception message as the executor's error. It then calls finish, which
 * releases waiters in waitExecute, and finally the end hook.
 */
package io.lornelix.exec;

import io.lornelix.KillQueryManager;
import io.lornelix.exception.AlreadyReportedException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Utility class which decorates an {@link Executor} in order to notify it after it has run
 *
 */
public class TaskExecutor implements Runnable {

	private static final Logger LOGGER = LogManager.getLogger(TaskExecutor.class);
	private final Executor task;
	private final int iCore;
	private boolean started = false;
	private boolean ended = false;

	public TaskExecutor(Executor query, int iCore) {
		this.task = query;
		this.iCore = iCore;
	}

	public Executor getTask() {
		return this.task;
	}

	public int getCore() {
		return this.iCore;
	}

	public boolean isStarted() {
		return this.started;
	}

	public boolean isEnded() {
		return this.ended;
	}

	@Override
	public void run() {
		started = true;
		this.task.startRun();
		try {
			if (!this.task.isKilled()) {
				this.task.execute(iCore);
			}
		} catch (final Exception ex) {
			logException(ex, LOGGER, "Worker");
			this.task.error = ex.getMessage();
			// A null message is replaced so that inError() still reports the failure, for example
			// "Unknown error java.lang.NullPointerException".
			if (this.task.error == null) {
				this.task.error = "Unknown error " + ex.getClass().getName();
			}
		}
		// This is a separate try, so a failing finish or end is logged and ended still becomes
		// true.
		try {
			this.task.finish();
			end();
		} catch (final Exception ex) {
			LOGGER.error("Worker failure on task completion.", ex);
		}
		ended = true;
	}

	protected void end() {

	}

	/**
	 * log the exception but don't log it twice if it's already been reported.
	 */
	public static void logException(final Exception ex, final Logger logger, final String object) {
		// Kill exceptions are logged only at info. The identity hash of a wrapped cause lets the
		// short line be matched to the earlier full stack trace.
		if (ex instanceof KillQueryManager.KillException) {
			logger.info(object + " stopped due to a kill event.");
		} else if (!(ex instanceof AlreadyReportedException)) {
			logger.error(object + " failure. (" + System.identityHashCode(ex) + ")", ex);
		} else {
			logger.error(object + " failure. Exception was already reported (" + System.identityHashCode(ex.getCause()) + ")");
		}
	}
}
