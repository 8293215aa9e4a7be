/*
 * Base unit of work run on a core. Subclasses implement execute, and callers set or increase
 * nbSubmit before the steps complete. Each completed step calls finish, and waitExecute blocks on
 * this object's monitor until nbFinished reaches nbSubmit. The error string and the kill context
 * mark abnormal outcomes, while stopTask and isStopped are no-op hooks for subclasses.
 */
package io.lornelix.exec;

import io.lornelix.KillQueryManager;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class Executor {

	private static Logger LOGGER;

	/**
	 * The logger is created on first use.
	 */
	private static Logger getLogger() {
		if (LOGGER == null) {
			LOGGER = LogManager.getLogger(Executor.class);
		}
		return LOGGER;
	}

	int nbFinished;
	int nbSubmit;

	protected String error;

	protected int iCore;
	private volatile KillQueryManager.KillContext killed;

	public void startRun() {
	}

	public abstract void execute(int iCore) throws IOException, InterruptedException;

	public Executor waitExecute() {
		return waitExecute(0);
	}

	/**
	 * A timeout of 0 waits until notified; a positive timeout rechecks the counts after each
	 * expiry. Interrupts are logged and the loop continues, so the method returns only once all
	 * submitted steps have finished.
	 */
	public synchronized Executor waitExecute(long timeout) {
		while (nbFinished < nbSubmit) {
			try {
				this.wait(timeout);
			} catch (final InterruptedException e) {
				getLogger().error("Executor interrupted.", e);
			}
		}
		return this;
	}

	public synchronized void finish() {
		// With nbSubmit=3, the third call wakes every waiter in waitExecute; earlier calls only
		// log at debug level.
		if (++nbFinished >= nbSubmit) {
			end();
		} else {
			if (getLogger().isDebugEnabled())
				getLogger().debug("We have finished " + nbFinished + " steps out of " + nbSubmit + " for core " + iCore);
		}
	}

	public synchronized void end() {
		this.notifyAll();
	}

	public static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (final InterruptedException e) {
			getLogger().error("Pause interrupted.", e);
		}
	}

	public String getError() {
		return this.error;
	}

	public void setError(String error) {
		this.error = error;
	}

	public boolean isFinished() {
		return nbFinished >= nbSubmit;
	}

	public void setNbSubmit(int n) {
		nbSubmit = n;
	}

	public void incNbSubmit(int n) {
		nbSubmit += n;
	}

	public void kill(KillQueryManager.KillContext ctx) {
		this.killed = ctx;
	}

	public KillQueryManager.KillContext getKillContext() {
		return killed;
	}

	public boolean isKilled() {
		return killed != null;
	}

	public boolean isSafelyKillable() {
		return false;
	}

	public void stopTask() {
	}

	public boolean isStopped() {
		return false;
	}

	public boolean inError() {
		return this.error != null;
	}
}
