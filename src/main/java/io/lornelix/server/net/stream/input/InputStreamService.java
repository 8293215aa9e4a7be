/*
 * Singleton that runs stream consumers on a thread pool and routes incoming chunk data to open
 * streams. The chunked path registers a FlowControlInputStream over a NettyInputStream under its
 * stream id. handleStreamChunk appends each chunk's buffer to it, while endDataStream removes the
 * entry and signals end of data; closing the stream also removes it. The in-memory path runs a
 * consumer over a given stream with no registration. On both paths the stream is closed after the
 * consumer returns or throws, and the resulting exception is logged and passed to the error
 * handler.
 */
package io.lornelix.server.net.stream.input;

import io.lornelix.conf.ConfNetworkOptions;
import io.lornelix.server.net.codec.StreamChunk;
import io.lornelix.util.NamedThreadFactory;
import io.netty.channel.ChannelHandlerContext;
import io.netty.util.ReferenceCountUtil;

import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class InputStreamService {
    private static final Logger LOGGER = LogManager.getLogger(InputStreamService.class);
    private static final InputStreamService INSTANCE = new InputStreamService();
    /**
     * The pool is cached because each reader blocks on its stream, so every concurrent stream
     * needs its own thread.
     */
    private final Executor executor = Executors.newCachedThreadPool(new NamedThreadFactory("DataStreamReader"));
    private final Map<Long, DataAppendable> dataAppendableMap = new ConcurrentHashMap<>();

    private InputStreamService() {
    }

    public static InputStreamService instance() {
        return INSTANCE;
    }

    public void startDataStreamReader(ChannelHandlerContext ctx, long streamId, InputStreamConsumer inputStreamConsumer, Consumer<Exception> errorHandler) {

        long timeoutMillis = ConfNetworkOptions.INPUT_STREAM_TIMEOUT_MS.getLong();
        NettyInputStream nettyInputStream = new NettyInputStream(timeoutMillis);
        // After close, later chunks for this id find no entry, so they are logged at debug level
        // and dropped.
        Runnable onClose = () -> {
            dataAppendableMap.remove(streamId);
        };
        long windowSize = ConfNetworkOptions.STREAM_WINDOW_SIZE.getLong();
        FlowControlInputStream flowControlInputStream = new FlowControlInputStream(streamId, ctx, nettyInputStream, nettyInputStream, windowSize, onClose);

        // Registration happens before the task is submitted, so chunks that arrive before the
        // consumer starts reading are queued rather than dropped.
        dataAppendableMap.put(streamId, flowControlInputStream);

        executor.execute(() -> processStream(inputStreamConsumer, errorHandler, flowControlInputStream, streamId));
    }

    private static void processStream(InputStreamConsumer inputStreamConsumer, Consumer<Exception> errorHandler, FlowControlInputStream inputStream, long streamId) {
        try {
            String errorMessage = null;
            try {
                inputStreamConsumer.accept(inputStream);
            } catch (Exception e) {
                // The message is kept so the close notice tells the sender why reading stopped;
                // the rethrow lets the outer catch report the failure.
                errorMessage = e.getMessage();
                throw e;
            } finally {
                // If close itself throws, that exception replaces the consumer's exception on its
                // way to the error handler.
                inputStream.close(errorMessage);
            }
        } catch (Exception e) {
            LOGGER.error("Error while processing stream: {}", streamId, e);
            errorHandler.accept(e);
        }
    }

    public void startDataStreamReader(InputStreamConsumer inputStreamConsumer, Consumer<Exception> errorHandler, InputStream inputStream) {
        executor.execute(() -> processStream(inputStreamConsumer, errorHandler, inputStream));
    }

    private static void processStream(InputStreamConsumer inputStreamConsumer, Consumer<Exception> errorHandler, InputStream inputStream) {
        try {
            try {
                inputStreamConsumer.accept(inputStream);
            } finally {
                // This closes the stream on success and on failure; an exception from close
                // reaches the error handler just like a consumer failure.
                inputStream.close();
            }
        } catch (Exception e) {
            LOGGER.error("Error while processing stream", e);
            errorHandler.accept(e);
        }
    }

    public void endDataStream(long streamId) {
        // Removing the entry here means chunks arriving after the end marker are dropped instead
        // of being appended to a finished stream.
        DataAppendable stream = dataAppendableMap.remove(streamId);
        if (null != stream) {
            stream.noMoreData();
        }
    }

    public void handleStreamChunk(StreamChunk streamChunk) {
        try {
            DataAppendable stream = dataAppendableMap.get(streamChunk.streamId());
            if (null == stream) {
                LOGGER.debug("Received stream-chunk for a non existing stream: {}", streamChunk.streamId());
            } else {
                // The extra reference taken by retain goes to the stream, which releases the
                // buffer once it is fully read, when the stream closes, or when the stream rejects
                // it.
                stream.appendData(streamChunk.byteBuf().retain());
            }
        } finally {
            // The chunk is released whether or not a matching stream exists.
            ReferenceCountUtil.release(streamChunk);
        }
    }

    @FunctionalInterface
    public interface InputStreamConsumer {
        /**
         * The consumer may throw any exception; it is passed to the error handler together with
         * any failure from closing.
         */
        void accept(InputStream inputStream) throws Exception;
    }

}
