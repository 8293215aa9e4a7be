/*
 * Passes a select result embedded in the message to SelectMasterOperation.processSelectResult. The
 * raw payload is opened as a stream and given to InputStreamService with a processing callback and
 * a logging error callback. Unlike the merge variant, the sending node id is not forwarded.
 */
package io.lornelix.server.net.stream.input;

import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.SelfContentSelectResult;
import io.lornelix.server.operation.select.SelectMasterOperation;

import java.io.InputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SelfContentSelectResultHandler {
	private static final Logger LOGGER = LogManager.getLogger(SelfContentSelectResultHandler.class);

	/**
	 * The error lambda keeps a reference to the message so the log line can include its request
	 * id.
	 */
	@NetMessageHandler
	public static void handleTypedMessage(int nodeId,
			SelfContentSelectResult selfContentSelectResult) {
		InputStreamService
				.instance()
				.startDataStreamReader(
						inputStream -> processStream(selfContentSelectResult, inputStream),
						exception -> handleError(selfContentSelectResult, exception), selfContentSelectResult.getRawData().newInput());
	}

	/**
	 * The result is matched to its pending select by the request id and sub-request id alone.
	 */
	private static void processStream(
			SelfContentSelectResult selfContentSelectResult,
			InputStream inputStream) throws Exception{

		SelectMasterOperation.processSelectResult(selfContentSelectResult.getRequestUniqueId(),
				selfContentSelectResult.getSubRequestId(), inputStream);

	}

	/**
	 * Errors are logged as warnings with the exception attached.
	 */
	private static void handleError(SelfContentSelectResult selfContentSelectResult, Exception exception) {
		LOGGER.warn("Error while processing select result for request: {}", selfContentSelectResult.getRequestUniqueId(), exception);
	}
}
