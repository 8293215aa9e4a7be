/*
 * Wraps the reader-side stream and tells the sender how many bytes have been consumed, so the
 * sender can limit unread data in flight to a window. Reads go to the wrapped stream, and each
 * successful read adds to two counters. Once a quarter of the window has been read since the last
 * report, a DataFlowRecipientStatus with the total consumed bytes is written to the channel.
 * Appended data and end of data pass straight to a separate DataAppendable, which
 * InputStreamService sets to the same object as the wrapped stream. Closing sends
 * DataFlowRecipientClosed, with an error message if one is given, and then runs the close
 * callback.
 */
package io.lornelix.server.net.stream.input;

import io.lornelix.server.net.message.DataFlowRecipientClosed;
import io.lornelix.server.net.message.DataFlowRecipientStatus;
import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;

import java.io.IOException;
import java.io.InputStream;

public class FlowControlInputStream extends InputStream implements DataAppendable {
    private final long streamId;
    private final ChannelHandlerContext context;
    private final InputStream inputStream;
    private final DataAppendable dataAppendable;
    private final long windowSize;
    private final Runnable onClose;

    /**
     * Cumulative since creation and sent in every status; only readBytesSinceLastStatus is reset.
     */
    private long readBytes = 0;
    private long readBytesSinceLastStatus = 0;

    public FlowControlInputStream(long streamId, ChannelHandlerContext context, InputStream inputStream, DataAppendable dataAppendable, long windowSize, Runnable onClose) {
        this.streamId = streamId;
        this.context = context;
        this.inputStream = inputStream;
        this.dataAppendable = dataAppendable;
        this.windowSize = windowSize;
        this.onClose = onClose;
    }

    @Override
    public void appendData(ByteBuf newBuffer) {
        dataAppendable.appendData(newBuffer);
    }

    @Override
    public void noMoreData() {
        dataAppendable.noMoreData();
    }

    @Override
    public int read() throws IOException {
        int read = inputStream.read();
        // End of stream (-1) is not counted as consumed.
        if (-1 != read) {
            incrementConsumedBytes(1L);
        }
        return read;
    }

    @Override
    public int read(byte[] bytes) throws IOException {
        // This delegates to the three-argument override so that bytes read through this overload
        // are counted too.
        return read(bytes, 0, bytes.length);
    }

    @Override
    public int read(byte[] bytes, int off, int len) throws IOException {
        int read = inputStream.read(bytes, off, len);
        if (-1 != read) {
            incrementConsumedBytes(read);
        }
        return read;
    }

    @Override
    public int available() throws IOException {
        return inputStream.available();
    }

    @Override
    public void close() throws IOException {
        close(null);
    }

    public void close(String errorMessage) throws IOException {
        // The closed message is written before the inner stream is closed, and the inner stream is
        // still closed if building or writing the message throws; onClose runs after both.
        try (InputStream ignored = inputStream) {
            DataFlowRecipientClosed.Builder builder = DataFlowRecipientClosed.newBuilder().setStreamId(streamId);
            if (null != errorMessage) {
                builder.setErrorMessage(errorMessage);
            }
            context.writeAndFlush(builder.build());
        } finally {
            onClose.run();
        }
    }

    private void incrementConsumedBytes(long delta) {
        readBytes += delta;
        readBytesSinceLastStatus += delta;
        sendDataStreamStatusIfNeeded();
    }

    // Report consumption to the sender once a quarter of the window has been read
    private void sendDataStreamStatusIfNeeded() {
        // For example, with a window of 1_000_000 the threshold is 250_000, so reads of 100_000
        // bytes send a status on the third read with 300_000 consumed. A window below 4 gives a
        // threshold of 0, so every read reports.
        if (windowSize / 4 <= readBytesSinceLastStatus) {
            sendDataStreamStatus();
        }
    }

    private void sendDataStreamStatus() {
        DataFlowRecipientStatus dataFlowRecipientStatus = DataFlowRecipientStatus.newBuilder()
                .setStreamId(streamId)
                .setConsumedBytes(readBytes)
                .setExpectedWindowSize(windowSize)
                .build();
        context.writeAndFlush(dataFlowRecipientStatus);
        readBytesSinceLastStatus = 0;
    }

}
