/*
 * Sums a table's row count across all nodes. execute registers a context, broadcasts a
 * GetNumberOfRowsRequest carrying its id, waits up to the configured timeout and adds the per-node
 * counts that onGetNumberOfRowsResponse stored. A send failure, a timeout or an interruption
 * becomes an IOException, and the context is removed afterward in every case.
 */
package io.lornelix.server.operation.number_of_rows;

import static io.lornelix.server.net.utils.ChannelFutureUtils.doOnError;
import static io.lornelix.server.operation.number_of_rows.NumberOfRowsConstants.UNKNOWN_NUMBER_OF_ROWS;

import io.lornelix.VTable;
import io.lornelix.conf.ConfNetworkOptions;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.GetNumberOfRowsRequest;
import io.lornelix.server.net.message.GetNumberOfRowsResponse;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

public class GetNumberOfRowsMasterOperation {

	public static long execute(VTable vTable, boolean includeNotCommitted) throws IOException {
		GetNumberOfRowsContext context = GetNumberOfRowsContexts.createContext();
		try {
			sendGetNumberOfRows(vTable, includeNotCommitted, context);

			context.waitForAllResponses(ConfNetworkOptions.GET_NUMBER_OF_ROWS_TIMEOUT_MS.getLong());
			
			// The error flag is checked after the wait because a failed send ends the wait early,
			// before all counts are in.
			if (context.hasNodeInError()) {
				throw new IOException("Unable to fetch number-of-rows from all nodes");
			}

			long sum = 0L;
			for (long rowCounter : context.rowCounters().values()) {
				// One unknown count makes the total unknown: counts of 10, -1 and 5 return -1, not
				// 14.
				if (UNKNOWN_NUMBER_OF_ROWS == rowCounter) {
					return UNKNOWN_NUMBER_OF_ROWS;
				}
				sum += rowCounter;
			}

			return sum;
		} catch (InterruptedException | TimeoutException e) {
			throw new IOException(
					"Unable to properly execute get-number-of-rows operation for vTable: " + vTable.getQuotedFullName(), //
					e);
		} finally {
			GetNumberOfRowsContexts.cleanContext(context);
		}

	}

	private static void sendGetNumberOfRows(VTable vTable, boolean includeNotCommitted, GetNumberOfRowsContext context) {
		GetNumberOfRowsRequest getNumberOfRowsRequest = GetNumberOfRowsRequest.newBuilder() //
				.setOperationId(context.id()) //
				.setSchemaName(vTable.getSchema().getName()) //
				.setVTableName(vTable.getName()) //
				.setIncludeNotCommitted(includeNotCommitted) //
				.build();
		int submittedNodes = NetworkService.instance()//
				.sendToAllNodes(getNumberOfRowsRequest, doOnError(context::setNodeInError));
		// The number of nodes the request actually went to becomes the number of responses the
		// context waits for.
		context.setSubmittedNodes(submittedNodes);
	}

	@NetMessageHandler
	public static void onGetNumberOfRowsResponse(int nodeId, GetNumberOfRowsResponse response) {
		// Counts for an id with no registered context, such as one whose wait already timed out,
		// are dropped.
		GetNumberOfRowsContexts.findContext(response.getOperationId()) //
				.ifPresent(context -> context.addNodeResponse(nodeId, response.getRowCount()));
	}

}
