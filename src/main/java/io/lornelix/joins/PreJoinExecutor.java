/*
 * Process-wide singleton owning a fixed pool of JoinTask workers on one bounded queue, plus the
 * per-table TableComputing states of loads in progress. A load opens a session with one
 * TableComputing per table that has joins, then submits each row with submitJoin, which counts it
 * and blocks until the queue accepts it. The load ends with stopJoinComputing, which waits for the
 * queue to drain and sends a closing pill wrapping the table's last row. It then waits for the
 * line count to reach zero and closes the computer. TableComputing holds the counters and the
 * lazily built PreJoinComputer that submitters and workers share.
 */
package io.lornelix.joins;

import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.conf.ConfBaseOptions;
import io.lornelix.exception.IndexTooBigException;
import io.lornelix.exec.Executor;
import io.lornelix.joins.JoinTask.JoinExecution;
import io.lornelix.util.NamedThreadFactory;

import java.io.Closeable;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PreJoinExecutor {
	private static final Logger LOGGER = LogManager.getLogger(PreJoinExecutor.class);

	private static final int MAX_WAIT_LOOP_WHEN_LOAD_INTERRUPTED = 10;
	
	/**
	 * Stops of interrupted loads run on these threads so the caller does not block.
	 */
	private static final ExecutorService ASYNC_STOP = Executors.newFixedThreadPool(4, new NamedThreadFactory("PrejoinAsyncStop"));
	private final ExecutorService pool;

	private final LinkedBlockingQueue<JoinExecution> pills;

	private final List<Future<JoinTask>> runningThreads;
	private final List<JoinTask> tasks;

	private final Set<TableComputing> computers = ConcurrentHashMap.newKeySet();

	private PreJoinExecutor(int threads, int queueSize) {
		// Bounded, so submitters block when workers fall behind.
		this.pills = new LinkedBlockingQueue<JoinExecution>(queueSize);
		this.pool = Executors.newFixedThreadPool(threads, new NamedThreadFactory("PreJoinExecutor"));

		runningThreads = new ArrayList<>(threads);
		tasks = new ArrayList<>(threads);

		for (int i = 0; i < threads; i++) {
			JoinTask task = new JoinTask(pills);
			runningThreads.add(pool.submit(task));
			tasks.add(task);
		}
	}

	public static PreJoinExecutor getInstance() {
		return PreJoinExecutorHolder.INSTANCE;
	}

	private static class PreJoinExecutorHolder {
		/**
		 * Built on the first getInstance, with thread count and queue size from configuration.
		 */
		private static final PreJoinExecutor INSTANCE = new PreJoinExecutor(ConfBaseOptions.JOIN_THREADS.getInt(),
				ConfBaseOptions.JOIN_TASKS.getInt());

	}

	public void stop() {
		computers.forEach(TableComputing::stop);
		pills.clear();
	}

	private void removeComputer(TableComputing tc) {
		// A table with lines still pending keeps its computer and stays registered.
		if (tc != null && tc.getLinecount().get() == 0) {
			computers.remove(tc);
			try {
				tc.close();
			} catch (IOException ex) {
				LOGGER.warn("Error closing join computer.", ex);
			}
		}
	}

	private TableComputing createComputer(Table table) {
		TableComputing tc = new TableComputing(table);
		computers.add(tc);
		return tc;
	}

	public void submitJoin(JoinExecution task) throws IOException {
		TableComputing tc = task.tableComputing();
		if (tc == null) {
			return;
		}
		// Fails fast on a stopped computer; tc.get() builds one if none is held.
		if (tc.get().isTooBigStop()) {
			throw new IndexTooBigException(
					"We do not accept more rows as " + task.table.getFullName() + " is already too big");
		}
		if (tc.get().isEmergencyStop()) {
			throw new IOException("Exception during pre-join computing on table: " + tc.table.getFullName());
		}

		// Counted before queuing: the line count is what waitLines waits on, the in-progress count
		// what a closing pill waits on.
		long count = tc.getLinecount().incrementAndGet();
		tc.getInProgressCount().incrementAndGet();

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(tc + ", submitting line (line left = " + count + ")");
		}

		try {
			boolean canInsert = pills.offer(task, 1, TimeUnit.SECONDS);
			// Retries every second until space frees; only an interrupt leaves the loop.
			while (!canInsert) {
				canInsert = pills.offer(task, 1, TimeUnit.SECONDS);
			}
		} catch (InterruptedException ex) {
			// Undoes both counts, since the row never reached the queue.
			tc.getLinecount().decrementAndGet();
			tc.getInProgressCount().decrementAndGet();
			Thread.currentThread().interrupt();
			throw new InterruptedIOException("Interrupted while submitting line on table: " + tc.table.getFullName());
		}

	}

	private void offer(JoinExecution task) {
		try {
			boolean canInsert = pills.offer(task, 1, TimeUnit.SECONDS);
			while (!canInsert) {
				canInsert = pills.offer(task, 1, TimeUnit.SECONDS);
			}
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
		}
	}

	public PreJoinSession startJoinComputing(VTable vTable) {
		Map<Table, TableComputing> map = vTable.getTables().stream()
				.map(this::createTableComputingIfNeeded)
				.filter(Optional::isPresent)
				.map(Optional::get)
				.collect(Collectors.toMap(TableComputing::getTable, tableComputing -> tableComputing));
		return PreJoinSessions.createPreJoinContexts(map);
	}

	/**
	 * Create a context for this table
	 */
	public PreJoinSession startJoinComputing(Table table) {
		return createTableComputingIfNeeded(table)
				.map(PreJoinSessions::createPreJoinContexts)
				.orElseGet(PreJoinSessions::emptyPreJoinContexts);
	}

	private Optional<TableComputing> createTableComputingIfNeeded(Table table) {
		table.ensureJoinBuilded();
		// Tables without joins get no computer and are left out of the session.
		if (table.getJoins().isEmpty()) {
			return Optional.empty();
		}
		return Optional.of(createComputer(table));
	}

	/**
	 * Would interrupt the loading process : see {@link PreJoinExecutor#stopJoinComputing(TableComputing, boolean)}
	 */
	public void stopJoinComputing(PreJoinSession preJoinSession, boolean isInterrupted) throws IOException {
		if (isInterrupted) {
			for (TableComputing tableComputing : preJoinSession.allTableComputing()) {
				// Each table is stopped on its own thread; failures are only logged.
				ASYNC_STOP.submit(() -> {
					try {
						stopJoinComputing(tableComputing, true);
					} catch (IOException e) {
						LOGGER.error("stop join computing problem", e);
					}
					return null;
				});
			}
		} else {
			for (TableComputing tableComputing : preJoinSession.allTableComputing()) {
				stopJoinComputing(tableComputing, false);
			}
		}
	}

	public void stopJoinComputing(PreJoinSession preJoinSession) throws IOException {
		stopJoinComputing(preJoinSession, false);
	}

	/**
	 * @param tc : table computing
	 * @param isLoadInterrupted : manage wait on closing task, otherwise closing process may never end
	 */
	private void stopJoinComputing(final TableComputing tc, boolean isLoadInterrupted) throws IOException {
		if (tc == null) {
			return;
		}
		// A stopped computer needs no closing pill.
		if (tc.get().shouldStop()) {
			return;
		}

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Stop computing join on " + tc.getTable().name + " (" + tc.getLinecount().get() + " lines left)");
		}

		tc.updateLoadInterrupted(isLoadInterrupted);
		
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Sending poison pill, lines left = " + tc.getLinecount().get());
		}
		
		// Waits for the queue, shared by every table, to empty, then a further second, so rows
		// already taken by workers are handled before the pill.
		while (!pills.isEmpty()) {
			Executor.pause(100);
		}
		Executor.pause(1000);

		// Wraps the last execution a worker handled for this table, which supplies the target of
		// the final compute.
		final JoinExecution poisonPill = new JoinExecution(tc.last);
		offer(poisonPill);
		try {
			waitLines(tc);
		} catch (IOException ex) {
			// A too-big or emergency stop: the rows left are dropped.
			tc.stop();
			removeComputer(tc);
			throw ex;
		}
		removeComputer(tc);

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Ending join computing.");
		}
	}

	/**
	 * Wait end
	 */
	private void waitLines(TableComputing tc) throws IOException {
		int count = 0;
		final PreJoinComputer pjc = tc.get();
		// Returns once the line count hits 0 or the computer is closed, throwing on either stop
		// flag.
		while (!tc.isClosed() && tc.getLinecount().get() > 0) {
			if (pjc.isTooBigStop()) {
				throw new IndexTooBigException(
						"We do not accept more rows as " + tc.table.getFullName() + " is already too big");
			}
			if (pjc.isEmergencyStop()) {
				throw new IOException("Exception during pre-join computing on table: " + tc.table.getFullName());
			}
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Waiting lines " + tc.getLinecount().get());
			}
			Executor.pause(100);
			// count++ > 10 first holds on the twelfth pause, so an interrupted load gives up after
			// about 1.2 seconds.
			if (tc.isLoadInterrupted() && count++ > MAX_WAIT_LOOP_WHEN_LOAD_INTERRUPTED) {
				LOGGER.info("waitLines on (" + tc.table.name + ") exit forced because load was interrupted");
				break;
			}
		}
	}

	public static class TableComputing implements Closeable {
		private final AtomicLong linecount = new AtomicLong(0);
		private final AtomicLong inProgressCount = new AtomicLong(0);
		private final Table table;
		private JoinExecution last;
		/**
		 * Volatile for the double-checked lazy creation in get.
		 */
		private volatile PreJoinComputer computer;
		/**
		 * Once true it stays true, as updateLoadInterrupted ignores false.
		 */
		private boolean isLoadInterrupted = false;

		public TableComputing(Table table) {
			this.table = table;
		}
		
		public boolean isClosed() {
			return computer == null;
		}

		public void stop() {
			if (computer == null) {
				return;
			}
			computer.stop();
			try {
				close();
			} catch (IOException e) {
			}

			// Zeroed so waitLines and closing pills stop waiting.
			linecount.set(0);
			inProgressCount.set(0);
		}

		@Override
		public synchronized void close() throws IOException {
			if (computer != null) {
				computer.close();
				computer = null;
			}
		}

		public AtomicLong getInProgressCount() {
			return inProgressCount;
		}

		public AtomicLong getLinecount() {
			return linecount;
		}

		public void updateLoadInterrupted(boolean isLoadInterrupted) {
			if (isLoadInterrupted) {
				this.isLoadInterrupted = isLoadInterrupted;
			}
		}
		
		public boolean isLoadInterrupted() {
			return isLoadInterrupted;
		}

		public PreJoinComputer get() {
			PreJoinComputer result = computer;
			if (result == null) {
				synchronized (this) {
					result = computer;
					if (result == null) {
						// Created on first use, and anew after a close.
						computer = result = new PreJoinComputer(table);
					}
				}
			}
			return result;
		}

		public void release(PreJoinComputer pj) {
			// Ignores its argument; only the in-progress count changes.
			inProgressCount.decrementAndGet();
		}

		public JoinExecution getLast() {
			return last;
		}

		public void setLast(JoinExecution last) {
			this.last = last;
		}

		public Table getTable() {
			return table;
		}
	}
}
