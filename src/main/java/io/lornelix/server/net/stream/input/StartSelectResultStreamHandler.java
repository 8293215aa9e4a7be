/*
 * Delivers a select result from a separate data stream to
 * SelectMasterOperation.processSelectResult. The reader is bound through the channel context and
 * the stream id from the message, and failures are logged as warnings.
 */
package io.lornelix.server.net.stream.input;

import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.StartSelectResultStream;
import io.lornelix.server.operation.select.SelectMasterOperation;
import io.netty.channel.ChannelHandlerContext;

import java.io.InputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StartSelectResultStreamHandler {
	private static final Logger LOGGER = LogManager.getLogger(StartSelectResultStreamHandler.class);

	/**
	 * The sending nodeId is not forwarded here; the result is identified only by its request ids.
	 */
	@NetMessageHandler
	public static void handleTypedMessage(
			ChannelHandlerContext channelHandlerContext, int nodeId,
			StartSelectResultStream startSelectResultStream) {
		InputStreamService
				.instance()
				.startDataStreamReader(
						channelHandlerContext,
						startSelectResultStream.getStreamId(),
						inputStream -> processStream(startSelectResultStream, inputStream),
						exception -> handleError(startSelectResultStream, exception));
	}

	/**
	 * The request id and sub-request id tie the stream to the select waiting for it.
	 */
	private static void processStream(
			StartSelectResultStream startSelectResultStream,
			InputStream inputStream) throws Exception{

		SelectMasterOperation.processSelectResult(startSelectResultStream.getRequestUniqueId(),
				startSelectResultStream.getSubRequestId(), inputStream);

	}

	/**
	 * Only a warning with the request id and exception is written, and no reply is sent.
	 */
	private static void handleError(StartSelectResultStream startSelectResultStream, Exception exception) {
		LOGGER.warn("Error while processing select result for request: {}", startSelectResultStream.getRequestUniqueId(), exception);
	}
}
