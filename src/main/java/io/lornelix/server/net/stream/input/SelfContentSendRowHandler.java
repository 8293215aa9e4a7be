/*
 * Hands rows carried inside the message to NodeServer.executeSendRow, reading them through a
 * stream over the raw payload.
 */
package io.lornelix.server.net.stream.input;

import io.lornelix.server.NodeServer;
import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.SelfContentSendRow;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class SelfContentSendRowHandler {
	@NetMessageHandler
	public static void handleTypedMessage(int nodeId,
			SelfContentSendRow selfContentSendRow) {
		// The error callback is empty, so a failure while reading is neither logged nor reported
		// here.
		InputStreamService
				.instance()
				.startDataStreamReader(inputStream -> processStream(selfContentSendRow, inputStream), exception -> {
				}, selfContentSendRow.getRawData().newInput());
	}

	/**
	 * The DataInputStream lets executeSendRow read typed values. Unlike the streamed variant, no
	 * BufferedInputStream is placed in between.
	 */
	private static void processStream(SelfContentSendRow selfContentSendRow,
			InputStream inputStream) throws IOException {
		NodeServer.executeSendRow(new DataInputStream(inputStream),
				selfContentSendRow.getMaster(), selfContentSendRow.getNode(),
				selfContentSendRow.getRequestId(), selfContentSendRow.getSubId());
	}
}
