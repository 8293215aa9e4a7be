/*
 * Worker loop that drains a shared bounded queue of join executions and feeds each row to the
 * pre-join computer of its table, computing the join in batches. A queued item is either a row to
 * insert or a closing pill wrapping the last execution handled for a table. A pill waits briefly
 * for rows still in flight, then forces a compute of whatever is buffered. Each item's work runs
 * under the computer's write lock, and the table's in-progress count is decremented in the finally
 * block whenever a table computing was reached.
 */
package io.lornelix.joins;

import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.ValueConverter;
import io.lornelix.exec.Executor;
import io.lornelix.joins.PreJoinExecutor.TableComputing;

import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JoinTask implements Callable<JoinTask> {
	private static final Logger LOGGER = LogManager.getLogger(JoinTask.class);

	/**
	 * Caps the 100 ms pauses a closing pill spends waiting for rows in progress, so it waits at
	 * most about one second.
	 */
	private static final int MAX_LOOP_ON_FINISH = 10;

	private final LinkedBlockingQueue<JoinExecution> tasks;
	final AtomicBoolean stop = new AtomicBoolean(false);

	private final ValueConverter converter;

	public JoinTask(LinkedBlockingQueue<JoinExecution> tasks) {
		this.tasks = tasks;
		converter = new ValueConverter(false, false);
		converter.setFromStore(true);
	}

	@Override
	public JoinTask call() {
		while (!stop.get()) {
			TableComputing tc = null;
			PreJoinComputer computer = null;
			try {
				// A timed poll rather than take, so the stop flag is rechecked at least once a
				// second even on an empty queue.
				JoinExecution exec = tasks.poll(1, TimeUnit.SECONDS);
				if (exec == null) {
					continue;
				}
				boolean isClosing = exec.closingPill != null;
				if (isClosing) {
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("Closing pill '" + exec.closingPill.table.name + "'");
					}
					// The pill holds no table computing itself; the wrapped execution supplies the
					// table, insert function and request id for the final compute.
					exec = exec.closingPill;
				}
				tc = exec.tableComputing();
				if (tc == null) {
					continue;
				}
				// tc.get() builds a computer if none is held; once stopped (too big or in error)
				// the row is dropped.
				if (tc.get().shouldStop()) {
					continue;
				}

				if (isClosing) {
					waitAllTasksCompletion(tc);
				}
				// Remembered so the executor can wrap it in a closing pill for this table.
				tc.setLast(exec);
				computer = tc.get();
				computer.acquireLock();
				try {
					if (!isClosing) {
						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug(tc + " inserting line, lines left = " + tc.getLinecount().get());
						}
						computer.insertLine(exec.row);
					}
					final int count = computer.getJoinSize();
					// Example: with JOIN_SIZE 1000, the 1000th inserted row triggers the compute;
					// a pill with nothing buffered computes nothing.
					if ((computer.readyToCompute() || isClosing) && count > 0) {
						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug(tc + " : computing join on " + count);
						}
						computer.compute(exec, converter);
						computer.truncate();
						// waitLines in the executor returns once this pending count reaches zero.
						tc.getLinecount().getAndAdd(-count);
						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug(tc + " : join computed , nb lines left = " + tc.getLinecount().get());
						}
					}
				} catch (Exception e) {
					computer.setInError(e);
				} finally {
					computer.releaseLock();
				}
			} catch (Throwable e) {
				LOGGER.error("Fail computing join.", e);
			} finally {
				if (tc != null) {
					tc.release(computer);
				}
			}
		}
		return this;
	}

	private static void waitAllTasksCompletion(final TableComputing tc) {
		for (int i = 0; i < MAX_LOOP_ON_FINISH && tc.getInProgressCount().get() > 0; i++) {
			Executor.pause(100);
		}
	}

	public static class JoinExecution {
		private TableComputing tableComputing;
		InsertRowFunction insertRowFunction;
		VTable vtable;
		Table table;
		int requestId;
		Object[] row;
		JoinExecution closingPill;
		
		public JoinExecution(TableComputing tableComputing, InsertRowFunction insertRowFunction, VTable vtable,
				Table table, int requestId, Object[] row) {
			this.tableComputing = tableComputing;
			this.insertRowFunction = insertRowFunction;
			this.vtable = vtable;
			this.table = table;
			this.requestId = requestId;
			// Copied so the caller may reuse its array after submitting.
			this.row = row.clone();
		}

		public JoinExecution(JoinExecution closingPill) {
			this.closingPill = closingPill;
		}

		public TableComputing tableComputing() {
			return this.tableComputing;
		}

	}

}
