/*
 * Reads a stream of insert records for one index of one table, applies each record through the
 * node server's insert path, and then reports to the master node how many inserts were applied.
 * processStream looks up the target table once, before the loop, so a missing table or index fails
 * before any record is read. Each record begins with one marker byte, and the end of the stream
 * ends the loop and leads to the summary message. handleError is the separate path that reports a
 * failure to the master and flags whether it came from an index size limit.
 */
package io.lornelix.server.operation.add_index;

import io.lornelix.KillQueryManager;
import io.lornelix.Schemas;
import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.ValueConverter;
import io.lornelix.exception.IndexTooBigException;
import io.lornelix.server.NodeServer;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.message.AddIndexExecutedInsertsSummary;
import io.lornelix.server.net.message.AddIndexInsertsExecutionError;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

public class AddIndexStreamProcessor {

	/**
	 * Processes an ADD INDEX stream
	 * 
	 * @param requestUniqueId The ADD INDEX request unique ID
	 * @param masterNodeId The node ID of the cluster master node
	 * @param schemaName The schema name
	 * @param tableName The table name
	 * @param indexName The index name
	 * @param inputStream The network {@link InputStream}
	 * @throws Exception if an error occurred
	 */
	public static void processStream(int requestUniqueId, int masterNodeId, String schemaName, String tableName, String indexName, InputStream inputStream) throws Exception {
		long executeInsertCounter = 0;
		try (DataInputStream dataInputStream = new DataInputStream(new BufferedInputStream(inputStream))) {
			final Table table = retrieveTable(schemaName, tableName, indexName);
			// The marker byte is only a record separator and its value is discarded; read returns
			// -1 only at end of stream, so a closed stream ends the loop normally.
			while (-1 != dataInputStream.read()) {
				// killed requests stop without sending a summary
				if (KillQueryManager.getInstance().isKilled(requestUniqueId)) {
					// Returning here skips the summary sent after the loop, so the master gets no
					// insert count for a killed request.
					return;
				}

				// read from stream
				int partitionIndex = dataInputStream.readInt();
				// The fields must be read in exactly this order: partition index, dims, values,
				// aggregates, count-distinct, then row count; any other order would misread every
				// following record.
				final Object[] dims = ValueConverter.read(dataInputStream);
				final Object[] values = ValueConverter.read(dataInputStream);
				Object[] aggregates = ValueConverter.read(dataInputStream);
				Object[] countDistinct = ValueConverter.read(dataInputStream);
				// An empty array on the stream means the field is absent, so it is passed to the
				// insert as null rather than as a zero-length array.
				aggregates = aggregates.length == 0 ? null : aggregates;
				countDistinct = countDistinct.length == 0 ? null : countDistinct;
				long nbRows = dataInputStream.readLong();

				// execute insert
				NodeServer.executeInsert(partitionIndex, table, dims, values, aggregates, countDistinct, nbRows, requestUniqueId);

				// increment counter
				executeInsertCounter++;
			}
		}

		// Reached only when the stream ends normally; an exception from a read or an insert
		// propagates and no summary is sent. The counter counts records, not rows: three records
		// with nbRows 10 each give a count of 3.
		sendAddIndexInsertRowSummary(masterNodeId, requestUniqueId, executeInsertCounter);
	}

	/**
	 * Throws IllegalArgumentException whose message says whether the table or the index could not
	 * be found.
	 */
	private static Table retrieveTable(String schemaName, String tableName, String indexName) {
		VTable vTable = Schemas.getVTable(schemaName, tableName);
		if (null == vTable) {
			throw new IllegalArgumentException(String.format("Cannot find table: '%s' in schema: '%s'", tableName, schemaName));
		}

		final Table table = vTable.getTable(indexName);
		if (null == table) {
			throw new IllegalArgumentException(String.format("Cannot find index: '%s' for table: '%s'", indexName, vTable.getFullName()));
		}

		return table;
	}

	private static void sendAddIndexInsertRowSummary(int masterNodeId, int requestUniqueId, long executeInsertCounter) {
		AddIndexExecutedInsertsSummary addIndexExecutedInsertsSummary = AddIndexExecutedInsertsSummary.newBuilder().setRequestUniqueId(requestUniqueId).setExecutedInsertCount(executeInsertCounter).build();
		NetworkService.instance().sendToNode(masterNodeId, addIndexExecutedInsertsSummary);
	}

	/**
	 * The message has the form "Error during ADD INDEX (IOException: disk full)", built from the
	 * exception's simple class name and its message.
	 */
	public static void handleError(int requestUniqueId, int masterNodeId, Exception exception) {
		AddIndexInsertsExecutionError addIndexInsertsExecutionError = AddIndexInsertsExecutionError.newBuilder()
				.setRequestUniqueId(requestUniqueId)
				.setErrorMessage(String.format("Error during ADD INDEX (%s: %s)", exception.getClass().getSimpleName(), exception.getMessage()))
				.setIndexTooBig(exception instanceof IndexTooBigException)
				.build();
		NetworkService.instance().sendToNode(masterNodeId, addIndexInsertsExecutionError);
	}

}
