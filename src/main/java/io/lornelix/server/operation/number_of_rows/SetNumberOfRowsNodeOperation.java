/*
 * Applies a broadcast row count to the named table's memory on this node, working on the server
 * pool. A notification for a table this node does not have is silently ignored.
 */
package io.lornelix.server.operation.number_of_rows;

import io.lornelix.Schemas;
import io.lornelix.VTable;
import io.lornelix.server.NodeServer;
import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.SetNumberOfRowsNotification;

public class SetNumberOfRowsNodeOperation {

	@NetMessageHandler
	public static void execute(int nodeId, SetNumberOfRowsNotification notification) {
		NodeServer.executeOnPool(() -> doExecute(notification));
	}

	private static void doExecute(SetNumberOfRowsNotification notification) {
		Schemas.getVTableIf(notification.getSchemaName(), notification.getVTableName()) //
				.map(VTable::getMemory) //
				.ifPresent(tableMemory -> tableMemory.setRowCount(notification.getRowCount()));
	}

}
