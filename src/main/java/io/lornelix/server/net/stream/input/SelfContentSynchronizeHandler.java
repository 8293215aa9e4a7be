/*
 * Synchronizes table data embedded in the message by building one SynchronizeStreamProcessor and
 * registering its instance methods as the stream and error callbacks.
 */
package io.lornelix.server.net.stream.input;

import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.SelfContentSynchronize;
import io.lornelix.server.operation.synchronize.stream.SynchronizeStreamProcessor;

public class SelfContentSynchronizeHandler {
	@NetMessageHandler
	public static void handleTypedMessage(int nodeId,
			SelfContentSynchronize selfContentSynchronize) {

		// A new processor is made per message, so the processing and error callbacks share this
		// one instance's state, including its map of index names.
		SynchronizeStreamProcessor synchronizeStreamProcessor =
				new SynchronizeStreamProcessor(selfContentSynchronize.getRequestUniqueId(),
					selfContentSynchronize.getMasterNodeId(), selfContentSynchronize.getSchemaName(),
					selfContentSynchronize.getTableName(), selfContentSynchronize.getIndexNamesMap());

		InputStreamService
				.instance()
				.startDataStreamReader(
						synchronizeStreamProcessor::processStream,
						synchronizeStreamProcessor::handleError, selfContentSynchronize.getRawData().newInput());
	}
}
