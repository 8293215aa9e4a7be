/*
 * Runs table validation for an index commit as a UserExecutor task and reports the outcome to the
 * master node, with an error message only when validation failed.
 */
package io.lornelix.server.operation.add_index;

import io.lornelix.KillQueryManager;
import io.lornelix.Table;
import io.lornelix.exec.UserExecutor;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.message.CommitIndexResponse;

import java.io.IOException;

class CommitIndexUserExecutor extends UserExecutor {

	private final int requestId;
	private final int masterNodeId;
	private final Table table;

	CommitIndexUserExecutor(int requestId, int masterNodeId, Table table) {
		this.requestId = requestId;
		this.masterNodeId = masterNodeId;
		this.table = table;
	}

	@Override
	public void userExecute(int iCore) throws IOException {
		// Stays null when validation succeeds or when the request was killed, so in both cases the
		// response carries no error message.
		String errorMessage = null;
		try {
			if (!KillQueryManager.getInstance().isKilled(requestId)) {
				try {
					table.validate();
				} catch (IOException | RuntimeException e) {
					errorMessage = e.getClass().getSimpleName() + ": " + e.getMessage();
					// Rethrown after its text is captured so the executor still sees the failure,
					// while the finally block reports it to the master.
					throw e;
				}
			}
		} finally {
			// The response is sent on every path, including a killed request and a failed
			// validation.
			sendCommitIndexResponse(requestId, masterNodeId, errorMessage);
		}
	}

	private static void sendCommitIndexResponse(int requestId, int masterNodeId, String errorMessage) {
		CommitIndexResponse.Builder builder = CommitIndexResponse.newBuilder().setRequestUniqueId(requestId);
		if (null != errorMessage) {
			builder.setErrorMessage(errorMessage);
		}

		NetworkService.instance().sendToNode(masterNodeId, builder.build());
	}
}
