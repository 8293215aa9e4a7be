/*
 * Handles ALTER DDL on a node: the network handler hands the request to the node server pool,
 * where the statement is turned into an SQL object for the ALTER_DDL operation. When that yields
 * no error the node answers the master with a success response; an SQL error or any exception
 * produces an error response with a message. Both responses carry the request's unique ID so the
 * master can match them to its pending request.
 */
package io.lornelix.server.operation.alter_ddl;

import io.lornelix.server.NodeServer;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.AlterDdlErrorResponse;
import io.lornelix.server.net.message.AlterDdlRequest;
import io.lornelix.server.net.message.AlterDdlSuccessfulResponse;
import io.lornelix.tree.SQL;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AlterDdlNodeOperation {

	private static final Logger LOGGER = LogManager.getLogger(AlterDdlNodeOperation.class);

	@NetMessageHandler
	public static void executeAlterDdl(int masterNodeId, AlterDdlRequest alterDdlRequest) {
		// Returns right away; the statement handling runs later on the node server pool.
		NodeServer.executeOnPool(() -> doExecuteAlterDdl(masterNodeId, alterDdlRequest));
	}

	private static void doExecuteAlterDdl(int masterNodeId, AlterDdlRequest alterDdlRequest) {
		try {
			// Check statement
			SQL sql = SQL.create(alterDdlRequest.getStatement(), null, false, alterDdlRequest.getUser(), false, alterDdlRequest.getSessionId(), SQL.Operation.ALTER_DDL);
			// An SQL error is reported as a message, not thrown, and is prefixed the same way as
			// the exception path below.
			if (null != sql.getError()) {
				sendAlterDdlErrorResponse(masterNodeId, alterDdlRequest, "An error occurred while executing ALTER DDL operation: " + sql.getError());
				return;
			}

			sendAlterDdlSuccessfulResponse(masterNodeId, alterDdlRequest);
		} catch (Exception e) {
			// The exception is logged with its stack trace and also sent to the master, whose
			// error handler marks this node finished.
			String message = String.format("An error occurred while executing ALTER DDL operation: %s", e.getMessage());
			LOGGER.error(message, e);
			sendAlterDdlErrorResponse(masterNodeId, alterDdlRequest, message);
		}
	}

	/**
	 * Sends to master the ALTER DDL successful response
	 *
	 * @param masterNodeId     The master node ID
	 * @param alterDdlRequest   The ALTER DDL request
	 */
	private static void sendAlterDdlSuccessfulResponse(int masterNodeId, AlterDdlRequest alterDdlRequest) {
		AlterDdlSuccessfulResponse response = AlterDdlSuccessfulResponse.newBuilder()
				.setRequestUniqueId(alterDdlRequest.getRequestUniqueId())
				.build();
		NetworkService.instance().sendToNode(masterNodeId, response);
	}

	/**
	 * Sends to master the ALTER DDL failed response
	 *
	 * @param masterNodeId     The master node ID
	 * @param alterDdlRequest   The ALTER DDL request
	 * @param errorMessage The error message
	 */
	private static void sendAlterDdlErrorResponse(int masterNodeId, AlterDdlRequest alterDdlRequest, String errorMessage) {
		AlterDdlErrorResponse response = AlterDdlErrorResponse.newBuilder()
				.setRequestUniqueId(alterDdlRequest.getRequestUniqueId())
				.setErrorMessage(errorMessage)
				.build();
		NetworkService.instance().sendToNode(masterNodeId, response);
	}

}
