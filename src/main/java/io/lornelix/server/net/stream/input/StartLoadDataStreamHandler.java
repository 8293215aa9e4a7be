/*
 * Loads table data from a separate data stream. It builds a LoadStreamProcessor from the message's
 * request id, path, master node id, schema, table and index names, then registers its methods as
 * the stream and error callbacks.
 */
package io.lornelix.server.net.stream.input;

import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.StartLoadDataStream;
import io.lornelix.server.operation.load.LoadStreamProcessor;
import io.netty.channel.ChannelHandlerContext;

public class StartLoadDataStreamHandler {
	@NetMessageHandler
	public static void handleTypedMessage(
			ChannelHandlerContext channelHandlerContext, int nodeId,
			StartLoadDataStream startLoadDataStream) {
		// One processor is created for each start message, and both callbacks act on this same
		// instance.
		LoadStreamProcessor loadStreamProcessor =
				new LoadStreamProcessor(startLoadDataStream.getRequestUniqueId(), startLoadDataStream.getPath(),
						startLoadDataStream.getMasterNodeId(), startLoadDataStream.getSchemaName(),
						startLoadDataStream.getTableName(),
						startLoadDataStream.getIndexNamesMap());

		InputStreamService
				.instance()
				.startDataStreamReader(
						channelHandlerContext,
						startLoadDataStream.getStreamId(),
						loadStreamProcessor::processStream,
						loadStreamProcessor::handleError);
	}
}
