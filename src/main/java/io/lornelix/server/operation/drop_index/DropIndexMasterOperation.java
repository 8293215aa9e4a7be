/*
 * Drops an index across the cluster from the master side. executeDropIndex takes the write lock
 * and, if the request has no error yet, marks the table BUSY and drops the index named after that
 * table. executeDropIndexWithoutWriteProtected skips the lock and takes the index name from its
 * caller. Both reach dropIndex, which attaches a DropIndexContext to the request, sends a
 * DropIndexRequest to all nodes, and waits on the context's synchronizer. onDropIndexResponse
 * counts each node's reply into that context.
 */
package io.lornelix.server.operation.drop_index;

import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.server.Request;
import io.lornelix.server.RequestHelper;
import io.lornelix.server.RequestIdentifier;
import io.lornelix.server.RequestLockHelper;
import io.lornelix.server.events.QueryInfo;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.RequestNetMessageHandler;
import io.lornelix.server.net.message.DropIndexRequest;
import io.lornelix.server.net.message.DropIndexResponse;
import io.lornelix.server.net.utils.ChannelFutureUtils;
import io.lornelix.tree.SQL;

import java.io.IOException;

public class DropIndexMasterOperation {

	public static void executeDropIndex(Request request) throws Exception {
		RequestLockHelper.executeWriteProtected(request, () -> performDropIndex(request), true);
	}

	private static void performDropIndex(Request request) throws IOException {
		// An error set earlier skips the drop entirely, and no nodes are contacted.
		if (!request.hasError()) {
			SQL sql = request.getSql();
			Table table = sql.getTable();
			// The flag is set here and not cleared anywhere in this class.
			table.setFlag(Table.Flag.BUSY, true);
			// The table's own name is the index name sent to the nodes.
			dropIndex(request, sql.getVTable(), table.getName());
		}
	}

	public static void executeDropIndexWithoutWriteProtected(Request request, String indexToDrop) throws IOException {
		VTable vTable = request.getSql().getVTable();
		dropIndex(request, vTable, indexToDrop);
	}

	private static void dropIndex(Request request, VTable vTable, String indexToDrop) throws IOException {
		DropIndexContext context = new DropIndexContext();
		// Stored before any request is sent so that replies arriving early can find the context.
		request.setAttribute(DropIndexContext.ATTRIBUTE_KEY, context);

		int submittedNodes = sendDropIndexRequest(request, vTable, indexToDrop);
		// Set after sending, and replies may already have been counted by then; the <= check in
		// the context keeps that correct.
		context.setSubmittedNodes(submittedNodes);
		request.getInfos().addSubmittedTask(submittedNodes);
		request.waitFinished(context.requestSynchronizer());

		// After removal, late replies find no attribute and ifPresent skips the count.
		request.removeAttribute(DropIndexContext.ATTRIBUTE_KEY);
	}

	private static int sendDropIndexRequest(Request request, VTable vTable, String indexToDrop) {
		QueryInfo info = request.getInfos();

		DropIndexRequest dropIndexRequest = DropIndexRequest.newBuilder()
			.setRequestUniqueId(info.getUniqueId())
			.setSchemaName(vTable.getSchema().getName())
			.setTableName(vTable.getName())
			.setIndexName(indexToDrop)
			.build();
		// A send failure finishes the request without setting an error message.
		return NetworkService.instance().sendToAllNodes(dropIndexRequest, ChannelFutureUtils.doOnError(request::finish));
	}

	@RequestNetMessageHandler
	public static void onDropIndexResponse(int nodeId, Request request, DropIndexResponse dropIndexResponse) {
		// The error message is optional; its absence means the node succeeded or found no matching
		// index.
		if (dropIndexResponse.hasErrorMessage()) {
			RequestHelper.setErrorFromNode(request, dropIndexResponse.getErrorMessage(), nodeId);
		}
		request.<DropIndexContext>getAttribute(DropIndexContext.ATTRIBUTE_KEY).ifPresent(DropIndexContext::dropIndexResponseReceived);
		RequestIdentifier.finish(request, nodeId);
	}

}
