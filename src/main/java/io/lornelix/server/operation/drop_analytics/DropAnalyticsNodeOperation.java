/*
 * Handles the node side of dropping a table's analytics. The handler queues the work on the node
 * pool, which looks the table up by schema and name. If it is found, AnalyserFactory removes its
 * analytics, but only when Cluster.needSaveMetadata holds. The node then replies to the master
 * with a success or error message keyed by the request's unique id. Any exception is logged and
 * also turned into an error reply.
 */
package io.lornelix.server.operation.drop_analytics;

import io.lornelix.Schemas;
import io.lornelix.VTable;
import io.lornelix.admin.AnalyserFactory;
import io.lornelix.server.Cluster;
import io.lornelix.server.NodeServer;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.DropAnalyticsErrorResponse;
import io.lornelix.server.net.message.DropAnalyticsRequest;
import io.lornelix.server.net.message.DropAnalyticsSuccessfulResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DropAnalyticsNodeOperation {
	private static final Logger LOGGER = LogManager.getLogger(DropAnalyticsNodeOperation.class);

	@NetMessageHandler
	public static void executeDropAnalytics(int masterNodeId, DropAnalyticsRequest dropAnalyticsRequest) {
		// Keeps the network handler short; everything else happens on the pool thread.
		NodeServer.executeOnPool(() -> doExecuteDropAnalytics(masterNodeId, dropAnalyticsRequest));
	}

	private static void doExecuteDropAnalytics(int masterNodeId, DropAnalyticsRequest dropAnalyticsRequest) {
		try {
			// No fallback for tables that were not correctly loaded is tried here, unlike the
			// table drop.
			VTable vTable = Schemas.getVTable(dropAnalyticsRequest.getSchemaName(), dropAnalyticsRequest.getVTableName());
			if (null == vTable) {
				String errorMessage = String.format("Cannot process DROP ANALYTICS operation, table `%s`.`%s` not found.",
					dropAnalyticsRequest.getSchemaName(), dropAnalyticsRequest.getVTableName());
				sendDropAnalyticsErrorResponse(masterNodeId, dropAnalyticsRequest, errorMessage);
			} else {
				// Called before the analytics are touched, so it runs even if removal later
				// throws.
				Cluster.getInstance().getStatus().handleCriticalError();
				// When this is false nothing is removed, yet a success reply is still sent, so the
				// master cannot tell the two cases apart.
				if (Cluster.needSaveMetadata()) {
					AnalyserFactory.dropTable(vTable);
					LOGGER.info("Analytics for table {} have been removed.", vTable.getFullName());
				}
				sendDropAnalyticsSuccessfulResponse(masterNodeId, dropAnalyticsRequest);
			}
		} catch(Exception e) {
			String message = String.format("An error occurred for table `%s`.`%s` during DROP ANALYTICS operation: %s",
				dropAnalyticsRequest.getSchemaName(), dropAnalyticsRequest.getVTableName(), e.getMessage());
			LOGGER.error(message, e);
			sendDropAnalyticsErrorResponse(masterNodeId, dropAnalyticsRequest, message);
		}
	}

	private static void sendDropAnalyticsSuccessfulResponse(int masterNodeId, DropAnalyticsRequest dropAnalyticsRequest) {
		// Only the unique id is carried; the master identifies the node from the message's origin.
		DropAnalyticsSuccessfulResponse response = DropAnalyticsSuccessfulResponse.newBuilder()
			.setRequestUniqueId(dropAnalyticsRequest.getRequestUniqueId()).build();
		NetworkService.instance().sendToNode(masterNodeId, response);
	}

	private static void sendDropAnalyticsErrorResponse(int masterNodeId, DropAnalyticsRequest dropAnalyticsRequest, String errorMessage) {
		DropAnalyticsErrorResponse response = DropAnalyticsErrorResponse.newBuilder()
			.setRequestUniqueId(dropAnalyticsRequest.getRequestUniqueId())
			.setErrorMessage(errorMessage).build();
		NetworkService.instance().sendToNode(masterNodeId, response);
	}

}
