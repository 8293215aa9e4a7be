/*
 * Runs the master side of ALTER DDL: under write protection it broadcasts the statement to all
 * nodes, then blocks until the request is finished, and afterwards invalidates the select cache.
 * The annotated handlers receive each node's success or error response and mark that node
 * finished, recording an error first if there was one. A send failure to any node sets an error
 * and finishes the whole request at once.
 */
package io.lornelix.server.operation.alter_ddl;

import io.lornelix.server.Request;
import io.lornelix.server.RequestHelper;
import io.lornelix.server.RequestIdentifier;
import io.lornelix.server.RequestLockHelper;
import io.lornelix.server.SelectCacheHelper;
import io.lornelix.server.events.QueryInfo;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.RequestNetMessageHandler;
import io.lornelix.server.net.message.AlterDdlErrorResponse;
import io.lornelix.server.net.message.AlterDdlRequest;
import io.lornelix.server.net.message.AlterDdlSuccessfulResponse;
import io.lornelix.server.net.utils.ChannelFutureUtils;
import io.lornelix.tree.SQL;

import java.io.IOException;

public class AlterDdlMasterOperation {

	public static void execute(Request request) throws Exception {
		// Execute
		RequestLockHelper.executeWriteProtected(request, () -> performAlterDdl(request), false);
		// Flush cache
		SelectCacheHelper.instance().invalidateCache(request);
	}

	/**
	 * Executes the ALTER DDL operation
	 *
	 * @param request The operation request
	 * @throws IOException If an I/O error occurred
	 */
	private static void performAlterDdl(Request request) throws IOException {
		QueryInfo info = request.getInfos();
		SQL sql = request.getSql();

		// Build the request
		AlterDdlRequest alterDdlRequest = AlterDdlRequest.newBuilder()
				.setRequestUniqueId(info.getUniqueId())
				.setUser(sql.getUser())
				.setSessionId(sql.getHiveSessionId())
				.setStatement(request.getStatement())
				.build();

		// Send to network
		int taskCount = NetworkService.instance().sendToAllNodes(alterDdlRequest, ChannelFutureUtils.doOnError(() -> onSendError(request)));
		info.addSubmittedTask(taskCount);

		// Wait end of operation
		request.waitFinished();
	}

	@RequestNetMessageHandler
	public static void onAlterDdlSuccessfulResponse(int nodeId, Request request, AlterDdlSuccessfulResponse response) {
		RequestIdentifier.finish(request, nodeId);
	}

	@RequestNetMessageHandler
	public static void onAlterDdlErrorResponse(int nodeId, Request request, AlterDdlErrorResponse response) {
		// The error is recorded before the node is marked finished, so it is already in place if
		// that node was the last one awaited.
		RequestHelper.setErrorFromNode(request, response.getErrorMessage(), nodeId);
		RequestIdentifier.finish(request, nodeId);
	}

	private static void onSendError(Request request) {
		request.setError("Cannot send ALTER DDL request to node-server");
		// Finishes the whole request rather than one node, so the waiting thread resumes without
		// the answers of the remaining nodes.
		request.finish();
	}

}
