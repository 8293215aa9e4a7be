/*
 * Checks index state across the cluster for one virtual table before a write goes on. It sends a
 * request to every node and blocks until each submitted node has answered or a send fails. It then
 * throws an IOException if any node reports a table in error or has fewer healthy indexes than the
 * best node. The context stays a request attribute during the check so onIndexStateResponse,
 * called by the network layer, can add answers to it. The finally block removes it even when a
 * check throws.
 */
package io.lornelix.server.operation.index_state;

import io.lornelix.VTable;
import io.lornelix.i18n.I18n;
import io.lornelix.server.Cluster;
import io.lornelix.server.Request;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.RequestNetMessageHandler;
import io.lornelix.server.net.message.IndexStateRequest;
import io.lornelix.server.net.message.IndexStateResponse;
import io.lornelix.server.net.utils.ChannelFutureUtils;

import java.io.IOException;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IndexStateMasterOperation {

	private static final Logger LOGGER = LogManager.getLogger(IndexStateMasterOperation.class);

	public static void checkIndexes(Request request, VTable vTable) throws IOException {
		IndexStateContext context = new IndexStateContext();
		request.setAttribute(IndexStateContext.ATTRIBUTE_KEY, context);
		try {
			requestIndexStates(request, context, vTable);
			// A failed send means at least one node never got the request, so the collected
			// responses cannot be judged as complete.
			if (context.hasErrorOnSendIndexStateRequest()) {
				throw new IOException("Unable to send index-state request to all nodes");
			}
			checkTablesInError(context, vTable);
			checkNotSameNumberOfIndexes(context, vTable);
		} finally {
			request.removeAttribute(IndexStateContext.ATTRIBUTE_KEY);
		}
	}

	private static void requestIndexStates(Request request, IndexStateContext context, VTable vTable) throws IOException {
		IndexStateRequest indexStateRequest = IndexStateRequest.newBuilder()
				.setRequestUniqueId(request.getId())
				.setOperation(request.getOperation().toString())
				.setSchemaName(vTable.getSchema().getName())
				.setVTableName(vTable.getName())
				.build();
		// The returned count is what the completion test compares against, so it is stored before
		// waitFinished is called.
		int submittedNodes = NetworkService.instance()
				.sendToAllNodes(indexStateRequest, ChannelFutureUtils.doOnError(() -> onSendError(context)));
		context.setSubmittedNodes(submittedNodes);

		request.waitFinished(context.receivedResponsesSynchronizer());
	}

	private static void onSendError(IndexStateContext context) {
		LOGGER.error("Cannot send IndexStateRequest to a node");
		context.setErrorOnSendIndexStateRequest();
	}

	@RequestNetMessageHandler
	public static void onIndexStateResponse(int nodeId, Request request, IndexStateResponse response) {
		// Responses for a request that no longer carries this context, such as ones arriving after
		// the finally block removed it, are dropped.
		request.<IndexStateContext>getAttribute(IndexStateContext.ATTRIBUTE_KEY).ifPresent(context -> context.addIndexStateResponse(nodeId, response));
	}

	private static void checkTablesInError(IndexStateContext context, VTable vTable) throws IOException {
		Map<Integer, IndexStateResponse> responses = context.indexStateResponses();
		Optional<Map.Entry<Integer, IndexStateResponse>> nodeInError = responses.entrySet().stream()
				.filter(responseEntry -> responseEntry.getValue().hasTableInError())
				.findAny();
		if (nodeInError.isPresent()) {
			Map.Entry<Integer, IndexStateResponse> entry = nodeInError.get();
			throw new IOException(I18n.getCaption("write.operation.index.in.error",
					vTable.getFullName(),
					entry.getValue().getTableInError(),
					Cluster.getInstance().getNodes().getNodeName(entry.getKey())));
		}
	}

	private static void checkNotSameNumberOfIndexes(IndexStateContext context, VTable vTable) throws IOException {
		Map<Integer, IndexStateResponse> responses = context.indexStateResponses();
		// The highest healthy-index count across nodes is the reference, and with no responses it
		// is 0 so nothing fails. For counts node1=3, node2=3 and node3=2 the reference is 3, and
		// node 3 is reported.
		int expectedIndexOkCount = responses.values().stream().mapToInt(IndexStateResponse::getIndexOkCount).max().orElse(0);
		OptionalInt badIndexOkCount = responses.entrySet().stream()
				.filter(entry -> expectedIndexOkCount > entry.getValue().getIndexOkCount())
				.mapToInt(Map.Entry::getKey)
				.findAny();
		if (badIndexOkCount.isPresent()) {
			throw new IOException(I18n.getCaption("write.operation.notsamenumberofindex",
					vTable.getFullName(),
					Cluster.getInstance().getNodes().getNodeName(badIndexOkCount.getAsInt())));
		}
	}
}
