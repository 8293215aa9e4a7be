/*
 * Runs a load-from-select whose input data is carried inside the message itself.
 * handleTypedMessage opens the message's raw payload as an input stream and passes it to
 * InputStreamService together with two callbacks: processStream, which feeds the stream to
 * LoadNodeOperation.executeLoadSelect, and handleError, which logs the failure.
 */
package io.lornelix.server.net.stream.input;

import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.SelfContentLoadSelect;
import io.lornelix.server.operation.load.LoadNodeOperation;

import java.io.InputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SelfContentLoadSelectHandler {
	private static final Logger LOGGER = LogManager.getLogger(SelfContentLoadSelectHandler.class);

	/**
	 * The incoming nodeId is captured in the lambda and later used as the master node id of the
	 * load.
	 */
	@NetMessageHandler
	public static void handleTypedMessage(int nodeId,
			SelfContentLoadSelect selfContentLoadSelect) {
		InputStreamService
				.instance()
				.startDataStreamReader(
						inputStream -> processStream(nodeId, selfContentLoadSelect, inputStream),
						exception -> handleError(selfContentLoadSelect, exception), selfContentLoadSelect.getRawData().newInput());
	}

	private static void processStream(int masterNodeId,
			SelfContentLoadSelect selfContentLoadSelect, InputStream inputStream) throws Exception{

		// User, schema and virtual table name all come from the message; only the stream is
		// supplied by the reader.
		LoadNodeOperation.executeLoadSelect(masterNodeId, selfContentLoadSelect.getRequestUniqueId(),
				selfContentLoadSelect.getUser(), selfContentLoadSelect.getSchemaName(), selfContentLoadSelect.getVTableName(),
				inputStream);

	}

	/**
	 * Failures are only logged with the request id, and nothing is sent back from this class.
	 */
	private static void handleError(SelfContentLoadSelect selfContentLoadSelect, Exception exception) {
		LOGGER.warn("Error while processing load from select for request: {}", selfContentLoadSelect.getRequestUniqueId(), exception);
	}
}
