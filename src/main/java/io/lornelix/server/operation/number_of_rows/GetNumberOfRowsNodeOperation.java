/*
 * Answers a GetNumberOfRowsRequest on a node. It looks up the named table in local memory and
 * replies on the same channel with this node's row count, tagged with the request's operation id.
 * The lookup runs on the server pool.
 */
package io.lornelix.server.operation.number_of_rows;

import static io.lornelix.server.operation.number_of_rows.NumberOfRowsConstants.UNKNOWN_NUMBER_OF_ROWS;

import io.lornelix.Schemas;
import io.lornelix.VTable;
import io.lornelix.server.NodeServer;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.GetNumberOfRowsRequest;
import io.lornelix.server.net.message.GetNumberOfRowsResponse;
import io.netty.channel.ChannelHandlerContext;

public class GetNumberOfRowsNodeOperation {

	@NetMessageHandler
	public static void execute(ChannelHandlerContext context, int nodeId, GetNumberOfRowsRequest request) {
		NodeServer.executeOnPool(() -> doExecute(context, request));
	}

	private static void doExecute(ChannelHandlerContext context, GetNumberOfRowsRequest request) {
		// includeNotCommitted selects the current line count instead of the node row count. A
		// table not found locally yields UNKNOWN_NUMBER_OF_ROWS, which makes the master's total
		// unknown.
		long rowCount = Schemas.getVTableIf(request.getSchemaName(), request.getVTableName()) //
				.map(VTable::getMemory) //
				.map(memory -> request.getIncludeNotCommitted() ? memory.getCurrentNbLines() : memory.getNodeRowCount()) //
				.orElse(UNKNOWN_NUMBER_OF_ROWS);

		GetNumberOfRowsResponse response = GetNumberOfRowsResponse.newBuilder() //
				.setOperationId(request.getOperationId()) //
				.setRowCount(rowCount) //
				.build();
		NetworkService.instance().send(context, response);
	}

}
