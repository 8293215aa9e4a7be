/*
 * Sends the high-query coordination messages for a request, and each message carries only the
 * request's unique id. Token requests and completion notices go to the node the cluster reports as
 * current primary master, which is looked up again on every call. Freeze and unfreeze notices are
 * broadcast to all nodes. Nothing here waits for a reply, and a failed send only logs a warning
 * through the attached error callback, so the caller is not told of the failure.
 */
package io.lornelix.server.operation.high_query;

import io.lornelix.server.Cluster;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.message.HighQueryFreezeNotification;
import io.lornelix.server.net.message.HighQueryRequestCompletedNotification;
import io.lornelix.server.net.message.HighQueryTokenRequest;
import io.lornelix.server.net.message.HighQueryUnfreezeNotification;
import io.lornelix.server.net.utils.ChannelFutureUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HighQueryMasterOperation {
	private static final Logger LOGGER = LogManager.getLogger(HighQueryMasterOperation.class);

	public static void askToken(int requestId) {
		HighQueryTokenRequest request = HighQueryTokenRequest.newBuilder()
				.setRequestUniqueId(requestId).build();
		// The primary is read at send time, so if the primary changes between calls, later
		// messages go to the new node.
		int primaryNodeId = Cluster.getInstance().getNodes().getCurrentPrimaryMasterNode();
		NetworkService.instance().sendToNode(primaryNodeId, request,
				ChannelFutureUtils.doOnError(() -> onSendAskTokenSendError(requestId)));
	}

	private static void onSendAskTokenSendError(int requestId) {
		LOGGER.warn("Unable to send token request to primary for request: {}", requestId);
	}

	public static void requestCompleted(int requestId) {
		HighQueryRequestCompletedNotification notification = HighQueryRequestCompletedNotification
				.newBuilder().setRequestUniqueId(requestId).build();
		// This uses the same per-call lookup as askToken, so the completion notice goes to
		// whichever node is primary now, which need not be the node that handled the token
		// request.
		int primaryNodeId = Cluster.getInstance().getNodes().getCurrentPrimaryMasterNode();
		NetworkService.instance().sendToNode(primaryNodeId, notification,
				ChannelFutureUtils.doOnError(() -> onRequestCompletedSendError(requestId)));
	}

	private static void onRequestCompletedSendError(int requestId) {
		LOGGER.warn("Unable to send request-completed notification to primary for request: {}", requestId);
	}

	public static void freezeQuery(int requestId) {
		HighQueryFreezeNotification notification = HighQueryFreezeNotification.newBuilder().setRequestUniqueId(requestId).build();
		// Unlike the two messages above, this one goes to every node and not only the primary; the
		// warning does not say which node missed the notice.
		NetworkService.instance().sendToAllNodes(notification, ChannelFutureUtils.doOnError(
				() -> onFreezeQuerySendError(requestId)));
	}

	private static void onFreezeQuerySendError(int requestId) {
		LOGGER.warn("Unable to send freeze-query notification to all nodes for request: {}", requestId);
	}

	public static void unfreezeQuery(int requestId) {
		HighQueryUnfreezeNotification notification = HighQueryUnfreezeNotification.newBuilder()
				.setRequestUniqueId(requestId).build();
		NetworkService.instance().sendToAllNodes(notification, ChannelFutureUtils.doOnError(
				() -> onUnfreezeQuerySendError(requestId)));
	}

	private static void onUnfreezeQuerySendError(int requestId) {
		LOGGER.warn("Unable to send unfreeze-query notification to all nodes for request: {}", requestId);
	}

}
