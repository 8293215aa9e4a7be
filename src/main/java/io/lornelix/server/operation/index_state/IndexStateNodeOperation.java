/*
 * Answers an index-state request on a worker pool. It counts the physical tables of the named
 * virtual table that are not in error and keeps the name of a table in error. It sends both back
 * to the requesting master. An unknown schema or virtual table yields a count of 0 and no table in
 * error.
 */
package io.lornelix.server.operation.index_state;

import io.lornelix.Schema;
import io.lornelix.Schemas;
import io.lornelix.Table;
import io.lornelix.TableParseArtefact;
import io.lornelix.VTable;
import io.lornelix.server.NodeServer;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.IndexStateRequest;
import io.lornelix.server.net.message.IndexStateResponse;
import io.lornelix.tree.SQL;

public class IndexStateNodeOperation {

	@NetMessageHandler
	public static void execute(int masterNodeId, IndexStateRequest request) {
		NodeServer.executeOnPool(() -> doExecute(masterNodeId, request));
	}

	private static void doExecute(int masterNodeId, IndexStateRequest request) {
		Schema schema = Schemas.get(request.getSchemaName());
		String tableInError = null;
		int indexOkCount = 0;
		if (schema != null) {
			VTable vTable = schema.get(request.getVTableName());
			if (vTable != null) {
				for (Table table : vTable.tables) {
					// Parse artefacts are skipped, so they neither count as healthy nor report an
					// error.
					if (table instanceof TableParseArtefact) {
						continue;
					}
					// A table flagged on error still counts as healthy during a rollback whose
					// current load was too big. If several tables are in error, the last one in
					// iteration order is reported.
					if (table.hasFlag(Table.Flag.ON_ERROR) && !isRollbackOnIndexTooBig(request, table)) {
						tableInError = table.getName();
					} else {
						indexOkCount++;
					}
				}
			}
		}
		sendResponse(masterNodeId, request, indexOkCount, tableInError);
	}

	private static boolean isRollbackOnIndexTooBig(IndexStateRequest request, Table table) {
		String operation = request.getOperation();
		return SQL.Operation.ROLLBACK.toString().equals(operation) && table.isCurrentLoadIsTooBig();
	}

	private static void sendResponse(int masterNodeId, IndexStateRequest request, int indexOkCount, String tableInError) {
		IndexStateResponse.Builder builder = IndexStateResponse.newBuilder()
				.setRequestUniqueId(request.getRequestUniqueId())
				.setIndexOkCount(indexOkCount);
		// The field is left unset when no table is in error, so the master's hasTableInError check
		// finds nothing for this node.
		if (null != tableInError) {
			builder.setTableInError(tableInError);
		}
		NetworkService.instance().sendToNode(masterNodeId, builder.build());
	}
}
