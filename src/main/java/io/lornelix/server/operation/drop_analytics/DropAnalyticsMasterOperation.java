/*
 * Removes a table's analytics across the cluster from the master side. execute builds a
 * DropAnalyticsRequest from the request's table and sends it to all nodes, adds the sent count to
 * the query's submitted tasks, and waits on the request. The two annotated handlers finish each
 * node's part, recording the node's error first on failure. A send failure sets an error and
 * finishes the whole request.
 */
package io.lornelix.server.operation.drop_analytics;

import io.lornelix.VTable;
import io.lornelix.server.Request;
import io.lornelix.server.RequestHelper;
import io.lornelix.server.RequestIdentifier;
import io.lornelix.server.events.QueryInfo;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.RequestNetMessageHandler;
import io.lornelix.server.net.message.DropAnalyticsErrorResponse;
import io.lornelix.server.net.message.DropAnalyticsRequest;
import io.lornelix.server.net.message.DropAnalyticsSuccessfulResponse;
import io.lornelix.server.net.utils.ChannelFutureUtils;

public class DropAnalyticsMasterOperation {

	/**
	 * Unlike the table drop, no write lock is taken and no select cache is invalidated here.
	 */
	public static void execute(Request request) throws Exception {
		QueryInfo info = request.getInfos();
		VTable vTable = request.getSql().getVTable();

		DropAnalyticsRequest dropAnalyticsRequest = DropAnalyticsRequest.newBuilder()
			.setRequestUniqueId(info.getUniqueId())
			.setSchemaName(vTable.getSchema().getName())
			.setVTableName(vTable.getName())
			.build();

		int taskCount = NetworkService.instance().sendToAllNodes(dropAnalyticsRequest, ChannelFutureUtils.doOnError(() -> onSendError(request)));
		info.addSubmittedTask(taskCount);
		request.waitFinished();
	}

	@RequestNetMessageHandler
	public static void onDropAnalyticsSuccessfulResponse(int nodeId, Request request, DropAnalyticsSuccessfulResponse response) {
		RequestIdentifier.finish(request, nodeId);
	}

	@RequestNetMessageHandler
	public static void onDropAnalyticsErrorResponse(int nodeId, Request request, DropAnalyticsErrorResponse response) {
		// The error is recorded with the node id before finishing, so the waiting side sees it.
		RequestHelper.setErrorFromNode(request, response.getErrorMessage(), nodeId);
		RequestIdentifier.finish(request, nodeId);
	}

	/**
	 * Finishes the entire request rather than one node's share.
	 */
	private static void onSendError(Request request) {
		request.setError("Cannot send DROP ANALYTICS request to node-server");
		request.finish();
	}

}
