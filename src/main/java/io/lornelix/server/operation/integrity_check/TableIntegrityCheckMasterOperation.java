/*
 * Runs a table integrity check across the cluster. It sends one request to every node, registers
 * one submitted task per node and waits up to 120 seconds. It then appends the merged report rows
 * to the request results and logs their count. Nodes answer with any number of chunk messages,
 * which fill the context, followed by an end message for that node. A failed send finishes the
 * request at once.
 */
package io.lornelix.server.operation.integrity_check;

import io.lornelix.i18n.I18n;
import io.lornelix.server.Request;
import io.lornelix.server.RequestIdentifier;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.RequestNetMessageHandler;
import io.lornelix.server.net.message.TableIntegrityCheckChunkResponse;
import io.lornelix.server.net.message.TableIntegrityCheckEndResponse;
import io.lornelix.server.net.message.TableIntegrityCheckRequest;
import io.lornelix.server.net.utils.ChannelFutureUtils;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TableIntegrityCheckMasterOperation {

	private static final Logger LOGGER = LogManager.getLogger(TableIntegrityCheckMasterOperation.class);
	private static final long INTEGRITY_CHECK_TIMEOUT_MS = TimeUnit.SECONDS.toMillis(120);

	public static void execute(Request request) throws IOException {
		TableIntegrityCheckContext context = new TableIntegrityCheckContext();
		request.setAttribute(TableIntegrityCheckContext.ATTRIBUTE_KEY, context);
		int nodeCount = sendTableIntegrityCheckRequest(request);
		request.getInfos().addSubmittedTask(nodeCount);

		request.waitFinished(INTEGRITY_CHECK_TIMEOUT_MS);

		// Only a cluster of two or more nodes gets the cross-node comparison of dimension row
		// counts.
		List<Object[]> results = context.buildResults(nodeCount);
		if (!results.isEmpty()) {
			String message = String.format(I18n.getCaption("integrity-check.nb-error.found"), results.size());
			LOGGER.warn(message);
			request.appendResults(results);
		}
	}

	private static int sendTableIntegrityCheckRequest(Request request) {
		TableIntegrityCheckRequest tableIntegrityCheckRequest = TableIntegrityCheckRequest.newBuilder()
				.setRequestUniqueId(request.getInfos().getUniqueId())
				.build();
		return NetworkService.instance().sendToAllNodes(tableIntegrityCheckRequest,
				ChannelFutureUtils.doOnError(request::finish));
	}

	@RequestNetMessageHandler
	public static void onTableIntegrityCheckChunkResponse(int nodeId, Request request, TableIntegrityCheckChunkResponse response) {
		request.<TableIntegrityCheckContext>getAttribute(TableIntegrityCheckContext.ATTRIBUTE_KEY)
				.ifPresent(context -> context.addChunkResponse(response));
	}

	@RequestNetMessageHandler
	public static void onTableIntegrityCheckEndResponse(int nodeId, Request request, TableIntegrityCheckEndResponse response) {
		// Completes this node's share of the request, which was started with one submitted task
		// per node.
		RequestIdentifier.finish(request, nodeId);
	}
}
