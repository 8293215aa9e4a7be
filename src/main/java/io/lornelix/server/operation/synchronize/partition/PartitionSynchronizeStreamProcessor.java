/*
 * Applies, on a node, the partition-synchronize stream a master writes: it decodes each INSERT
 * record and runs it through NodeServer.executeInsert. At normal end of stream it sends the master
 * a summary with the number of records handled. An IOException, InterruptedException or
 * IllegalStateException during an insert sends an error message instead and stops reading. An
 * IndexTooBigException triggers a kill of the request but lets the loop go on. A kill seen before
 * a record ends processing without any reply.
 */
package io.lornelix.server.operation.synchronize.partition;

import io.lornelix.KillQueryManager;
import io.lornelix.Schemas;
import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.ValueConverter;
import io.lornelix.exception.IndexTooBigException;
import io.lornelix.server.NodeServer;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.message.PartitionSynchronizeExecutedInsertsSummary;
import io.lornelix.server.net.message.PartitionSynchronizeInsertsExecutionError;
import io.lornelix.server.operation.kill_query.KillQueryMasterOperation;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PartitionSynchronizeStreamProcessor {

	private static final Logger LOGGER = LogManager.getLogger(PartitionSynchronizeStreamProcessor.class);

	public static void processStream(int requestUniqueId, int masterNodeId, String schemaName, String tableName, String indexName, InputStream inputStream) throws Exception {
		// Counts records handled, including those whose insert raised IndexTooBigException.
		long executeInsertCounter = 0;
		try (DataInputStream dataInputStream = new DataInputStream(new BufferedInputStream(inputStream))) {
			// A missing table or index throws IllegalArgumentException out of processStream after
			// the stream is closed, and neither a summary nor an error message is sent.
			Table table = retrieveTable(schemaName, tableName, indexName);
			// Each record starts with one marker byte, which is read and not checked; -1 means the
			// sender closed the stream.
			while ( - 1 != dataInputStream.read()) {
				// Checked once per record, so a kill returns before the summary is sent.
				if (KillQueryManager.getInstance().isKilled(requestUniqueId))
					return;
				// Fields are read in the order NodeSession.sendInsert writes them: part index,
				// four value arrays, then the row count.
				int iPart = dataInputStream.readInt();
				Object[] dimensions = ValueConverter.read(dataInputStream);
				Object[] values = ValueConverter.read(dataInputStream);
				Object[] aggregate = ValueConverter.read(dataInputStream);
				Object[] countDistinct = ValueConverter.read(dataInputStream);
				// An empty array is passed on as null for both aggregates and count-distinct
				// values.
				Object[] aggregates = aggregate.length == 0 ? null : aggregate;
				Object[] countD = countDistinct.length == 0 ? null : countDistinct;
				long nbRows = dataInputStream.readLong();
				try {
					NodeServer.executeInsert(iPart, table, dimensions, values, aggregates, countD, nbRows, requestUniqueId);
				} catch (IndexTooBigException e) {
					// The kill is sent to the whole request, but this loop only notices it at the
					// next record's kill check.
					KillQueryMasterOperation.execute(new KillQueryManager.KillContext(requestUniqueId, KillQueryManager.KillReason.INDEX_TOO_BIG, e.getMessage(), table.getVTable().getFullName()));
					LOGGER.error("Index '{}' from table '{}' is too big. Sending a kill on the current request.", table.getName(), table.getVTable().getFullName(), e);
				} catch (IOException | InterruptedException | IllegalStateException e) {
					LOGGER.error("NodeServer INSERT error.", e);
					handleError(requestUniqueId, masterNodeId, e);
					// Returning here skips the summary, so the master receives only the error
					// message for this node.
					return;
				}
				// Reached after a successful insert or after the IndexTooBigException handling.
				executeInsertCounter++;
			}
		}
		// Reached only when the end of the stream is read, not after a kill or an error return.
		sendPartitionSynchronizeInsertRowSummary(masterNodeId, requestUniqueId, executeInsertCounter);
	}

	/**
	 * Resolves the named index of the table and throws IllegalArgumentException naming whichever
	 * part is missing.
	 */
	private static Table retrieveTable(String schemaName, String tableName, String indexName) {
		VTable vTable = Schemas.getVTable(schemaName, tableName);
		if (null == vTable)
			throw new IllegalArgumentException(String.format("Cannot find table: '%s' in schema: '%s'", tableName, schemaName));
		Table table = vTable.getTable(indexName);
		if (null == table)
			throw new IllegalArgumentException(String.format("Cannot find index: '%s' for table: '%s'", indexName, vTable.getFullName()));
		return table;
	}

	private static void sendPartitionSynchronizeInsertRowSummary(int masterNodeId, int requestUniqueId, long executeInsertCounter) {
		PartitionSynchronizeExecutedInsertsSummary executedInsertsSummary = PartitionSynchronizeExecutedInsertsSummary.newBuilder().setRequestUniqueId(requestUniqueId).setExecutedInsertCount(executeInsertCounter).build();
		NetworkService.instance().sendToNode(masterNodeId, executedInsertsSummary);
	}

	/**
	 * The message holds the exception's simple class name and its text, for example "Error during
	 * PARTITION SYNCHRONIZE (IOException: Broken pipe)".
	 */
	public static void handleError(int requestUniqueId, int masterNodeId, Exception exception) {
		PartitionSynchronizeInsertsExecutionError executionError = PartitionSynchronizeInsertsExecutionError.newBuilder().setRequestUniqueId(requestUniqueId).
		                                                                                                    setErrorMessage(String.format("Error during PARTITION SYNCHRONIZE (%s: %s)", exception.getClass().getSimpleName(), exception.getMessage())).build();
		NetworkService.instance().sendToNode(masterNodeId, executionError);
	}
}
