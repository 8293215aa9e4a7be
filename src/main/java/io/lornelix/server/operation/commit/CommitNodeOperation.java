/*
 * Handles COMMIT on a node: the network handler hands the request to the node server pool, where
 * the statement is turned into an SQL object for the COMMIT operation and its table is resolved.
 * The three-argument overload then checks cluster state and the partitions-per-node value sent by
 * the master before committing the table. Success and each failure are reported back to the master
 * as a response with the request's unique ID; failures are also logged.
 */
package io.lornelix.server.operation.commit;

import io.lornelix.VTable;
import io.lornelix.server.Cluster;
import io.lornelix.server.NodeServer;
import io.lornelix.server.PartitionManager;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.CommitErrorResponse;
import io.lornelix.server.net.message.CommitRequest;
import io.lornelix.server.net.message.CommitSuccessfulResponse;
import io.lornelix.tree.SQL;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CommitNodeOperation {

	private static final Logger LOGGER = LogManager.getLogger(CommitNodeOperation.class);

	@NetMessageHandler
	public static void executeCommit(int masterNodeId, CommitRequest commitRequest) {
		// Returns right away; parsing and the commit run later on the node server pool.
		NodeServer.executeOnPool(() -> doExecuteCommit(masterNodeId, commitRequest));
	}

	private static void doExecuteCommit(int masterNodeId, CommitRequest commitRequest) {
		try {
			// Check statement
			SQL sql = SQL.create(commitRequest.getStatement(), null, false, commitRequest.getUser(), false, commitRequest.getSessionId(), SQL.Operation.COMMIT);
			// isNotEmpty treats both null and an empty string as no error.
			if (StringUtils.isNotEmpty(sql.getError())) {
				sendCommitErrorResponse(masterNodeId, commitRequest, sql.getError());
				return;
			}

			VTable vTable = sql.getVTable();
			if (null == vTable) {
				// A missing table is reported as an error response, not thrown.
				sendCommitErrorResponse(masterNodeId, commitRequest, "Cannot process COMMIT operation, table not found.");
			} else {
				// Commit
				doExecuteCommit(masterNodeId, commitRequest, vTable);
			}
		} catch (Exception e) {
			String message = "An error occurred during COMMIT operation: " + e.getMessage();
			LOGGER.error(message, e);
			sendCommitErrorResponse(masterNodeId, commitRequest, message);
		}
	}

	/**
	 * Has its own try/catch so that error messages name the table being committed.
	 */
	private static void doExecuteCommit(int masterNodeId, CommitRequest commitRequest, VTable vTable) {
		try {
			// If this throws, the commit is skipped and the exception is reported as an error
			// response.
			Cluster.getInstance().getStatus().handleCriticalError();
			// Example: the master sent 8 partitions per node but this node now has 4, so the
			// commit is aborted with an IOException and the table is left uncommitted.
			if (commitRequest.getPartitionPerNode() != PartitionManager.partitionsPerNode()) {
				throw new IOException("Commit aborted, detected a cluster topology change.");
			}

			// Commits the table
			vTable.commit();
			// Sent only after commit returns; an exception from commit produces the error response
			// instead.
			sendCommitSuccessfulResponse(masterNodeId, commitRequest);
		} catch (Exception e) {
			// The message includes the table's full name so the master can tell which table
			// failed.
			String message = "An error occurred for table " + vTable.getFullName() + " during COMMIT operation: " + e.getMessage();
			LOGGER.error(message, e);
			sendCommitErrorResponse(masterNodeId, commitRequest, message);
		}
	}

	/**
	 * Sends to master the COMMIT successful response
	 *
	 * @param masterNodeId The master node ID
	 * @param commitRequest The COMMIT request
	 */
	private static void sendCommitSuccessfulResponse(int masterNodeId, CommitRequest commitRequest) {
		CommitSuccessfulResponse response = CommitSuccessfulResponse.newBuilder()
				.setRequestUniqueId(commitRequest.getRequestUniqueId())
				.build();
		NetworkService.instance().sendToNode(masterNodeId, response);
	}

	/**
	 * Sends to master the COMMIT failed response
	 *
	 * @param masterNodeId The master node ID
	 * @param commitRequest The COMMIT request
	 * @param errorMessage The error message
	 */
	private static void sendCommitErrorResponse(int masterNodeId, CommitRequest commitRequest, String errorMessage) {
		CommitErrorResponse response = CommitErrorResponse.newBuilder()
				.setRequestUniqueId(commitRequest.getRequestUniqueId())
				.setErrorMessage(errorMessage)
				.build();
		NetworkService.instance().sendToNode(masterNodeId, response);
	}

}
