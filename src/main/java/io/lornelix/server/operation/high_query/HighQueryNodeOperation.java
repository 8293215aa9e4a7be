/*
 * Node-side handlers for the freeze and unfreeze broadcasts. Each handler hands its work to the
 * node pool and returns at once, and the pooled task passes the notice's request id to the shared
 * HighRequestRunner instance.
 */
package io.lornelix.server.operation.high_query;

import io.lornelix.server.HighRequestRunner;
import io.lornelix.server.NodeServer;
import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.HighQueryFreezeNotification;
import io.lornelix.server.net.message.HighQueryUnfreezeNotification;

public class HighQueryNodeOperation {

	@NetMessageHandler
	public static void freezeQuery(int nodeId, HighQueryFreezeNotification notification) {
		// Only the request id reaches the runner; which node sent the notice plays no part.
		NodeServer.executeOnPool(() -> doFreezeQuery(notification));
	}

	private static void doFreezeQuery(HighQueryFreezeNotification notification) {
		HighRequestRunner.getInstance().freeze(notification.getRequestUniqueId());
	}

	@NetMessageHandler
	public static void unfreezeQuery(int nodeId, HighQueryUnfreezeNotification notification) {
		NodeServer.executeOnPool(() -> doUnfreezeQuery(notification));
	}

	private static void doUnfreezeQuery(HighQueryUnfreezeNotification notification) {
		HighRequestRunner.getInstance().unfreeze(notification.getRequestUniqueId());
	}

}
