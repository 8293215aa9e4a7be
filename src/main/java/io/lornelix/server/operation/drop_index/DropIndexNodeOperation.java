/*
 * Handles the node side of DROP INDEX. The handler unpacks the request and queues dropIndex on the
 * node pool. dropIndex finds the table by schema and name, then the index by name, and drops it if
 * present. A missing index only logs a warning. A missing table or any exception produces an error
 * message. A finally block always calls finishExecution, which logs completion and replies to the
 * master, adding the error message only when one was set.
 */
package io.lornelix.server.operation.drop_index;

import io.lornelix.Schemas;
import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.server.NodeServer;
import io.lornelix.server.RequestIdentifier;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.DropIndexRequest;
import io.lornelix.server.net.message.DropIndexResponse;
import io.lornelix.tree.SQL;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DropIndexNodeOperation {

	private static final Logger LOGGER = LogManager.getLogger(DropIndexNodeOperation.class);

	@NetMessageHandler
	public static void execute(int masterNodeId, DropIndexRequest dropIndexRequest) {
		// Fields are read from the request on the handler thread; only plain values are passed to
		// the pool task.
		NodeServer.executeOnPool(() -> dropIndex(
			dropIndexRequest.getRequestUniqueId(),
			masterNodeId,
			dropIndexRequest.getSchemaName(),
			dropIndexRequest.getTableName(),
			dropIndexRequest.getIndexName()
		));
	}

	private static void dropIndex(
		int uniqueId,
		int masterNodeId,
		String schemaName,
		String tableName,
		String indexName
	) {
		// Stays null on success and when the index is absent, so those replies carry no error.
		String errorMessage = null;
		try {
			VTable vTable = Schemas.getVTable(schemaName, tableName);
			if (null == vTable) {
				errorMessage = String.format("Cannot execute DROP_INDEX for request: %d, vTable not found", uniqueId);
				LOGGER.error(errorMessage);
			} else {
				Table table = vTable.getTable(indexName);
				// A missing index is not an error, so repeating a drop still succeeds on every
				// node.
				if (table == null) {
					LOGGER.warn("There is no matching index to drop.");
				} else {
					vTable.dropIndex(table);
				}
			}
		} catch(Exception e) {
			errorMessage = String.format("An error occurs for request: %d during operation DROP_INDEX: %s", uniqueId, e.getMessage());
			LOGGER.error(errorMessage, e);
		} finally {
			// Runs after both success and failure, so the master receives one reply per node for
			// the request.
			finishExecution(uniqueId, masterNodeId, errorMessage);
		}
	}

	private static void finishExecution(int requestUniqueId, int masterNodeId, String errorMessage) {
		RequestIdentifier.logFinish(requestUniqueId, SQL.Operation.DROP_INDEX);
		DropIndexResponse.Builder builder = DropIndexResponse.newBuilder().setRequestUniqueId(requestUniqueId);
		// The error field is set only when a message exists, matching hasErrorMessage on the
		// master.
		if (null != errorMessage) {
			builder.setErrorMessage(errorMessage);
		}
		NetworkService.instance().sendToNode(masterNodeId, builder.build());
	}

}
