/*
 * Broadcasts a table's row count to all nodes as a one-way notification, which each node applies
 * to its local table memory. A failed send to a node is only logged, and nothing waits for or
 * retries it.
 */
package io.lornelix.server.operation.number_of_rows;

import static io.lornelix.server.net.utils.ChannelFutureUtils.doOnError;

import io.lornelix.VTable;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.message.SetNumberOfRowsNotification;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SetNumberOfRowsMasterOperation {

	private static final Logger LOGGER = LogManager.getLogger(SetNumberOfRowsMasterOperation.class);

	public static void execute(VTable vTable, long rowCount) throws IOException {
		SetNumberOfRowsNotification notification = SetNumberOfRowsNotification.newBuilder() //
				.setSchemaName(vTable.getSchema().getName()) //
				.setVTableName(vTable.getName()) //
				.setRowCount(rowCount) //
				.build();
		NetworkService.instance().sendToAllNodes(notification, //
				doOnError(() -> LOGGER.warn("Failed to properly send a set-number-of-rows notification to a node")));
	}

}
