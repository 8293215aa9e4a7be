/*
 * Handlers on the primary node for the token requests and completion notices that
 * HighQueryMasterOperation sends. Each handler moves its work onto the node pool, and the pooled
 * task forwards the request id to the shared HighRequestRunner.
 */
package io.lornelix.server.operation.high_query;

import io.lornelix.server.HighRequestRunner;
import io.lornelix.server.NodeServer;
import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.HighQueryRequestCompletedNotification;
import io.lornelix.server.net.message.HighQueryTokenRequest;

public class HighQueryPrimaryNodeOperation {

	@NetMessageHandler
	public static void askToken(int nodeId, HighQueryTokenRequest request) {
		NodeServer.executeOnPool(() -> doAskToken(request));
	}

	private static void doAskToken(HighQueryTokenRequest request) {
		// No reply is sent from this class; the runner receives only the request id.
		HighRequestRunner.getInstance().askToken(request.getRequestUniqueId());
	}

	@NetMessageHandler
	public static void requestCompleted(int nodeId, HighQueryRequestCompletedNotification notification) {
		NodeServer.executeOnPool(() -> doRequestCompleted(notification));
	}

	private static void doRequestCompleted(HighQueryRequestCompletedNotification notification) {
		HighRequestRunner.getInstance().receiveRequestCompleted(notification.getRequestUniqueId());
	}

}
