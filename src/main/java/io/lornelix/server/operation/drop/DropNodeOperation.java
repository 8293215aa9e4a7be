/*
 * Handles the node side of a table drop. The network handler moves the work onto the node pool.
 * There the table is looked up, including a fallback for tables the schema reports as not
 * correctly loaded, and then dropped. Success sends a DropSuccessfulResponse to the master. A
 * missing table or any exception sends a DropErrorResponse carrying a message. Every reply echoes
 * the request's unique id.
 */
package io.lornelix.server.operation.drop;

import io.lornelix.Schema;
import io.lornelix.Schemas;
import io.lornelix.VTable;
import io.lornelix.server.Cluster;
import io.lornelix.server.NodeServer;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.DropErrorResponse;
import io.lornelix.server.net.message.DropRequest;
import io.lornelix.server.net.message.DropSuccessfulResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DropNodeOperation {
	private static final Logger LOGGER = LogManager.getLogger(DropNodeOperation.class);

	@NetMessageHandler
	public static void executeDrop(int masterNodeId, DropRequest dropRequest) {
		// Returns at once; lookup, drop and reply all run on the pool.
		NodeServer.executeOnPool(() -> doExecuteDrop(masterNodeId, dropRequest));
	}

	private static void doExecuteDrop(int masterNodeId, DropRequest dropRequest) {
		try {
			VTable vTable = retrieveVTable(dropRequest);
			if (null == vTable) {
				String errorMessage = String.format("Cannot process DROP operation, table `%s`.`%s` not found.",
					dropRequest.getSchemaName(), dropRequest.getVTableName());
				sendDropErrorResponse(masterNodeId, dropRequest, errorMessage);
			} else {
				// Runs before vTable.drop, so it has happened even when the drop then throws.
				Cluster.getInstance().getStatus().handleCriticalError();
				vTable.drop();
				sendDropSuccessfulResponse(masterNodeId, dropRequest);
			}
		} catch(Exception e) {
			String message = String.format("An error occurred for table `%s`.`%s` during DROP operation: %s",
				dropRequest.getSchemaName(), dropRequest.getVTableName(), e.getMessage());
			LOGGER.error(message, e);
			sendDropErrorResponse(masterNodeId, dropRequest, message);
		}
	}

	/**
	 * A plain lookup is tried first. Otherwise, if the schema exists and reports the named table
	 * as not correctly loaded, a fresh VTable is built for it so the drop can still go ahead. It
	 * returns null when the schema is missing or the table is simply unknown.
	 */
	private static VTable retrieveVTable(DropRequest dropRequest) {
		VTable vTable = Schemas.getVTable(dropRequest.getSchemaName(), dropRequest.getVTableName());
		if (null != vTable) {
			return vTable;
		}
		Schema schema = Schemas.get(dropRequest.getSchemaName());
		if (null != schema && schema.isTableNotCorrectlyLoaded(dropRequest.getVTableName())) {
			return new VTable(dropRequest.getVTableName(), schema);
		}
		return null;
	}

	private static void sendDropSuccessfulResponse(int masterNodeId, DropRequest dropRequest) {
		DropSuccessfulResponse response = DropSuccessfulResponse.newBuilder()
			.setRequestUniqueId(dropRequest.getRequestUniqueId()).build();
		NetworkService.instance().sendToNode(masterNodeId, response);
	}

	private static void sendDropErrorResponse(int masterNodeId, DropRequest dropRequest, String errorMessage) {
		DropErrorResponse response = DropErrorResponse.newBuilder()
			.setRequestUniqueId(dropRequest.getRequestUniqueId())
			.setErrorMessage(errorMessage).build();
		NetworkService.instance().sendToNode(masterNodeId, response);
	}

}
