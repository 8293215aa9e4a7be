/*
 * Runs the master side of COMMIT. It first rejects a request whose table is missing or flagged as
 * too big to load unless the FORCE modifier is given. Under write protection it then checks the
 * table's indexes, broadcasts a commit request with the current partitions-per-node value to all
 * nodes, and blocks until each node has answered or a send has failed. The select cache is
 * invalidated only after that step returns without an exception.
 */
package io.lornelix.server.operation.commit;

import io.lornelix.i18n.I18n;
import io.lornelix.server.PartitionManager;
import io.lornelix.server.Request;
import io.lornelix.server.RequestHelper;
import io.lornelix.server.RequestIdentifier;
import io.lornelix.server.RequestLockHelper;
import io.lornelix.server.SelectCacheHelper;
import io.lornelix.server.events.QueryInfo;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.RequestNetMessageHandler;
import io.lornelix.server.net.message.CommitErrorResponse;
import io.lornelix.server.net.message.CommitRequest;
import io.lornelix.server.net.message.CommitSuccessfulResponse;
import io.lornelix.server.net.utils.ChannelFutureUtils;
import io.lornelix.server.operation.index_state.IndexStateMasterOperation;
import io.lornelix.tree.SQL;

import java.io.IOException;

public class CommitMasterOperation {

	public static void execute(Request request) throws Exception {
		if (request.getSql().getVTable() == null) {
			// Thrown before any lock is taken or any message is sent.
			throw new IOException("Table to commit not available");
		}

		if (request.getSql().getVTable().isLoadTooBig() && request.getSql().getModifier() != SQL.OperationModifier.FORCE) {
			// The FORCE modifier is the only way past this check; the error text comes from a
			// localized caption.
			throw new IOException(I18n.getCaption("commit.fail.index-too-big"));
		}

		// Execute
		RequestLockHelper.executeWriteProtected(request, () -> performCommit(request), false);
		// Flush cache
		SelectCacheHelper.instance().invalidateCache(request);
	}

	/**
	 * Executes commit operation
	 *
	 * @param request The COMMIT request
	 * @throws IOException If an I/O error occurred
	 */
	private static void performCommit(Request request) throws IOException {
		QueryInfo info = request.getInfos();
		SQL sql = request.getSql();

		// Runs before anything is sent, so if it throws, no node receives the commit request.
		IndexStateMasterOperation.checkIndexes(request, sql.getVTable());

		// Build the request
		CommitRequest commitRequest = CommitRequest.newBuilder()
				.setRequestUniqueId(info.getUniqueId())
				.setUser(sql.getUser())
				.setSessionId(sql.getHiveSessionId())
				.setStatement(request.getStatement())
				.setPartitionPerNode(PartitionManager.partitionsPerNode())
				.build();

		// Send to network
		int taskCount = NetworkService.instance().sendToAllNodes(commitRequest, ChannelFutureUtils.doOnError(() -> onSendError(request)));
		info.addSubmittedTask(taskCount);

		// Wait end of operation
		request.waitFinished();
	}

	@RequestNetMessageHandler
	public static void onCommitSuccessfulResponse(int nodeId, Request request, CommitSuccessfulResponse response) {
		RequestIdentifier.finish(request, nodeId);
	}

	@RequestNetMessageHandler
	public static void onCommitErrorResponse(int nodeId, Request request, CommitErrorResponse response) {
		RequestHelper.setErrorFromNode(request, response.getErrorMessage(), nodeId);
		RequestIdentifier.finish(request, nodeId);
	}

	private static void onSendError(Request request) {
		request.setError("Cannot send COMMIT request to node-server");
		// Finishes the whole request, so the waiting thread resumes even though other nodes may
		// still answer.
		request.finish();
	}

}
