/*
 * Distributes the rows the master builds during a partition synchronize into one binary stream per
 * target node. insertRow queues each row on the InsertManager pool and counts it in a latch.
 * InsertRowsHelper then calls back sendInsert, which opens a node's stream on first use, writes an
 * INSERT record to it and counts one submission for that node. waitForAllInsertRowTasks blocks
 * until the queued tasks finish or the request is killed, and only then are
 * submittedInsertCounters complete. The expected order is insertRow calls, then the wait, then
 * close, which closes every node stream.
 */
package io.lornelix.server.operation.synchronize.partition;

import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.ValueConverter;
import io.lornelix.joins.PreJoinSession;
import io.lornelix.server.Client;
import io.lornelix.server.InsertManager;
import io.lornelix.server.InsertRowsHelper;
import io.lornelix.server.Request;
import io.lornelix.server.net.ChannelsManager;
import io.lornelix.server.net.stream.output.OutputStreamService;
import io.lornelix.util.TaskCompletionLatch;
import io.netty.channel.Channel;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

class PartitionSynchronizeSession implements InsertRowsHelper.InsertRowsOutput, AutoCloseable {

	/**
	 * Holds one NodeSession per node id, created by the first sendInsert for that node and reused
	 * after; the map is concurrent because sendInsert runs on pool threads.
	 */
	private final Map<Integer, NodeSession> nodeSessions = new ConcurrentHashMap<>();

	/**
	 * Counts INSERT records written per node; the live map is returned by
	 * submittedInsertCounters(), so it is only complete after waitForAllInsertRowTasks.
	 */
	private final Map<Integer, AtomicLong> submittedInsertCounters = new ConcurrentHashMap<>();

	private final InsertRowsHelper insertRowsHelper = new InsertRowsHelper(this);

	/**
	 * Counts insertRow tasks queued but not yet finished; raised before submission and lowered in
	 * the task's finally block.
	 */
	private final TaskCompletionLatch insertRowTaskLatch = new TaskCompletionLatch();

	private final Request request;

	/**
	 * Passed in each stream header so the receiving node knows which node to report back to.
	 */
	private final int masterNodeId;

	PartitionSynchronizeSession(Request request, int masterNodeId) {
		this.request = request;
		this.masterNodeId = masterNodeId;
	}

	Map<Integer, AtomicLong> submittedInsertCounters() {
		return submittedInsertCounters;
	}

	void insertRow(PreJoinSession session, VTable vTable, Table table, Object[] row, Object[] aggregates, Object[] countDistinct, Client.LineInsertContext context, ValueConverter vc) throws InterruptedException {
		// Raised before the task is handed to the pool, so a wait that starts right after this
		// call cannot miss the task.
		insertRowTaskLatch.incrementPendingTask();
		InsertManager.execute(() -> {
			try {
				// Once the request is killed, queued tasks skip their work but still lower the
				// latch in finally.
				if (! request.isKilled())
					insertRowsHelper.insertRow(session, vTable, table, row, aggregates, countDistinct, request.getId(), vc);
			} catch (IOException | RuntimeException e) {
				// The exception is handed to the line context because it cannot be thrown out of
				// the pool thread.
				context.setException(e);
			} finally {
				// In finally so failed or skipped tasks also count down; otherwise
				// awaitAllCompleted would never succeed and the wait would last until a kill.
				insertRowTaskLatch.decrementPendingTask();
			}
		});
	}

	/**
	 * Callback from InsertRowsHelper, run on pool threads; it resolves the node's stream and
	 * writes one record for partition iPart.
	 */
	@Override
	public void sendInsert(VTable vTable, Table table, Object[] aggregates, Object[] countDistinct, long nbRows, int requestId, ValueConverter vc, Object[] dimensions, Object[] values, int iPart, int iNode, boolean isMap) throws IOException {
		String schemaName = vTable.getSchema().getName();
		String vtableName = vTable.getName();
		String tableName = table.getName();
		nodeSession(iNode, schemaName, vtableName, tableName, requestId).sendInsert(iPart, dimensions, values, aggregates, countDistinct, nbRows);
		// Counted only after the write returns, so a throwing write adds nothing; three records
		// sent to node 2 leave its counter at 3.
		submittedInsertCounters.computeIfAbsent(iNode, unused -> new AtomicLong()).incrementAndGet();
	}

	private NodeSession nodeSession(int inode, String schema, String vtable, String table, int requestId) {
		// computeIfAbsent opens at most one stream per node even with concurrent callers; the
		// schema, vtable, table and request id in the header come from the first call for that
		// node.
		return nodeSessions.computeIfAbsent(inode, nodeId -> {
			Channel channel = ChannelsManager.instance().getNodeChannel(nodeId);
			OutputStream outputStream = OutputStreamService.instance().openPartitionSynchronizeStream(channel, requestId, masterNodeId, schema, vtable, table);
			return new NodeSession(outputStream);
		});
	}

	/**
	 * Waits in bounded steps of 100 so a kill is seen between steps; on a kill it returns even if
	 * tasks are still pending.
	 */
	void waitForAllInsertRowTasks() throws InterruptedException {
		while (! request.isKilled() && ! insertRowTaskLatch.awaitAllCompleted(100));
	}

	@Override
	public void close() throws IOException {
		// Every session is closed even if one fails; the first IOException is thrown with later
		// ones attached as suppressed.
		IOException failure = null;
		for (NodeSession nodeSession : nodeSessions.values()) {
			try {
				nodeSession.close();
			} catch (IOException e) {
				if (failure == null)
					failure = e;
				else
					failure.addSuppressed(e);
			}
		}
		if (failure != null)
			throw failure;
	}

	/**
	 * Wraps one node's stream with buffering so each record is written as primitive fields.
	 */
	private static class NodeSession implements Closeable {

		private final DataOutputStream dataOutputStream;

		private NodeSession(OutputStream outputStream) {
			this.dataOutputStream = new DataOutputStream(new BufferedOutputStream(outputStream));
		}

		/**
		 * Synchronized because several pool threads can write to the same node, and records must
		 * not interleave; the field order here must match the reading order in
		 * PartitionSynchronizeStreamProcessor.processStream.
		 */
		private synchronized void sendInsert(int iPart, Object[] dimensions, Object[] values, Object[] aggregates, Object[] countDistinct, long nbRows) throws IOException {
			dataOutputStream.write(0x1); // INSERT signal
			dataOutputStream.writeInt(iPart);
			ValueConverter.write(dataOutputStream, dimensions);
			ValueConverter.write(dataOutputStream, values);
			ValueConverter.write(dataOutputStream, aggregates);
			ValueConverter.write(dataOutputStream, countDistinct);
			dataOutputStream.writeLong(nbRows);
		}

		@Override
		public void close() throws IOException {
			// Closing the DataOutputStream flushes the buffer before closing the node stream.
			dataOutputStream.close();
		}
	}
}
