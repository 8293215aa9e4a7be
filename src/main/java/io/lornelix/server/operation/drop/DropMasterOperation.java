/*
 * Drops a table across the cluster from the master side. execute checks that the SQL has a table,
 * then runs performDrop under RequestLockHelper's write protection and afterwards invalidates the
 * select cache for the request. performDrop sends one DropRequest to every node, registers the
 * sent count on the query info, waits on the request, and then deletes the table's local
 * directory. The annotated handlers receive each node's reply and finish that node's part through
 * RequestIdentifier; a send failure instead marks the whole request failed.
 */
package io.lornelix.server.operation.drop;

import io.lornelix.VTable;
import io.lornelix.file.IO;
import io.lornelix.server.Request;
import io.lornelix.server.RequestHelper;
import io.lornelix.server.RequestIdentifier;
import io.lornelix.server.RequestLockHelper;
import io.lornelix.server.SelectCacheHelper;
import io.lornelix.server.events.QueryInfo;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.RequestNetMessageHandler;
import io.lornelix.server.net.message.DropErrorResponse;
import io.lornelix.server.net.message.DropRequest;
import io.lornelix.server.net.message.DropSuccessfulResponse;
import io.lornelix.server.net.utils.ChannelFutureUtils;

import java.io.IOException;

public class DropMasterOperation {

	public static void execute(Request request) throws Exception {
		// Checked before any lock or network work, so a missing table fails with an IOException
		// and no node is contacted.
		if (request.getSql().getVTable() == null) {
			throw new IOException("Table to drop not available");
		}
		RequestLockHelper.executeWriteProtected(request, () -> performDrop(request), true);
		// Runs only after the write-protected drop returns; an exception thrown by the drop skips
		// the invalidation.
		SelectCacheHelper.instance().invalidateCache(request);
	}

	private static void performDrop(Request request) throws IOException {
		QueryInfo info = request.getInfos();
		VTable vTable = request.getSql().getVTable();
		String tablePath = vTable.getDirPath();

		DropRequest dropRequest = DropRequest.newBuilder()
			.setRequestUniqueId(info.getUniqueId())
			.setSchemaName(vTable.getSchema().getName())
			.setVTableName(vTable.getName())
			.build();

		// Each failed send runs onSendError; the returned count is added to the query's submitted
		// tasks before waiting.
		int taskCount = NetworkService.instance().sendToAllNodes(dropRequest, ChannelFutureUtils.doOnError(() -> onSendError(request)));
		info.addSubmittedTask(taskCount);
		request.waitFinished();

		// deleting directory
		if (IO.fileExists(tablePath)) {
			// Reached only after waitFinished returns; no error check comes first, and the
			// existence test makes a second drop of an absent directory a no-op.
			IO.deleteDirectory(tablePath);
		}
	}

	@RequestNetMessageHandler
	public static void onDropSuccessfulResponse(int nodeId, Request request, DropSuccessfulResponse response) {
		RequestIdentifier.finish(request, nodeId);
	}

	@RequestNetMessageHandler
	public static void onDropErrorResponse(int nodeId, Request request, DropErrorResponse response) {
		// The node's error is recorded before that node is finished, so it is already in place
		// when the waiting thread resumes.
		RequestHelper.setErrorFromNode(request, response.getErrorMessage(), nodeId);
		RequestIdentifier.finish(request, nodeId);
	}

	/**
	 * Ends the whole request at once, not just one node.
	 */
	private static void onSendError(Request request) {
		request.setError("Cannot send DROP request to node-server");
		request.finish();
	}

}
