/*
 * Lets a node get dictionary global ids for a list of words from the current primary master
 * without blocking. retrieveGlobalIds registers a CompletableFuture under a fresh request id,
 * streams the words to the primary and returns the future. The primary answers with a
 * DictionaryIdsResponse or a DictionaryIdsError carrying that id. The matching handler then
 * removes the future from the shared map and completes it with the ids or an exception. Ids come
 * back in the order the words were written, so index i of the result belongs to words.get(i).
 */
package io.lornelix.server.operation.dico_id;

import io.lornelix.VTable;
import io.lornelix.ValueConverter;
import io.lornelix.server.Cluster;
import io.lornelix.server.NodeServer;
import io.lornelix.server.net.ChannelsManager;
import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.DictionaryIdsError;
import io.lornelix.server.net.message.DictionaryIdsResponse;
import io.lornelix.server.net.stream.output.OutputStreamService;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Retrieve the global ids for a list of words on a primary master.
 */
public class GlobalIdMasterOperation {
    private static final Logger LOGGER = LogManager.getLogger(GlobalIdMasterOperation.class);

    /**
     * A counter shared by the whole process; incrementAndGet gives each call a distinct id,
     * starting at 1.
     */
    private static final AtomicLong REQUEST_ID_GENERATOR = new AtomicLong();
    /**
     * Holds pending requests by id. Entries are removed when a response or error arrives or when
     * sending fails.
     */
    private static final Map<Long, CompletableFuture<int[]>> FUTURES = new ConcurrentHashMap<>();

    /**
     * @param vTable    the virtual table
     * @param fieldName the name of the field
     * @param words     the words to retrieve the global id
     * @return The CompletableFuture that will receive the global ids
     */
    public static CompletableFuture<int[]> retrieveGlobalIds(final VTable vTable,
                                                             final String fieldName,
                                                             final List<Object> words) throws IOException {
        final int primaryNodeId = Cluster.getInstance().getNodes().getCurrentPrimaryMasterNode();
        final Channel primaryNodeChannel = ChannelsManager.instance().getNodeChannel(primaryNodeId);
        if (null == primaryNodeChannel) {
            // Checked before any id or future is created, so a missing channel leaves nothing
            // pending.
            throw new IOException("Unable to get a channel for primary node: " + primaryNodeId);
        }

        long requestId = REQUEST_ID_GENERATOR.incrementAndGet();

        final CompletableFuture<int[]> completableFuture = new CompletableFuture<>();
        // Registered before any data is sent, so a response that arrives quickly still finds its
        // future.
        FUTURES.put(requestId, completableFuture);

        final String schemaName = vTable.getSchema().getName();
        final String tableName = vTable.getName();
        // The word count travels in the stream header, and the receiver reads exactly that many
        // values.
        try (final OutputStream outputStream = OutputStreamService.instance().openDictionaryIdsRequestStream(primaryNodeChannel, requestId, schemaName, tableName, fieldName, words.size())) {
            // Closing the DataOutputStream flushes the buffered words before the outer stream is
            // closed.
            try (final DataOutputStream dataOutputStream = new DataOutputStream(new BufferedOutputStream(outputStream))) {
                for (final Object word : words) {
                    ValueConverter.writeOne(dataOutputStream, word);
                }
            }
        } catch (final IOException e) {
            // A failed send removes the future so it is not left pending, and the caller gets the
            // exception instead.
            FUTURES.remove(requestId);
            throw e;
        }

        return completableFuture;
    }

    @NetMessageHandler
    public static void handleDictionaryIdsResponse(final ChannelHandlerContext context,
                                                   final int nodeId,
                                                   final DictionaryIdsResponse response) {
        NodeServer.executeOnPool(() -> {
            // Using remove rather than get means each id completes at most once; a duplicate or
            // unknown id is only logged.
            final CompletableFuture<int[]> future = FUTURES.remove(response.getDictionaryIdsRequestId());
            if (null == future) {
                LOGGER.warn("Received a DictionaryIdsResponse but the associated CompletableFuture cannot be found");
            } else {
                final int[] globalIds = new int[response.getGlobalIdsCount()];
                for (int i = 0; response.getGlobalIdsCount() > i; i++) {
                    globalIds[i] = response.getGlobalIds(i);
                }

                future.complete(globalIds);
            }
        });
    }

    @NetMessageHandler
    public static void handleDictionaryIdsError(final ChannelHandlerContext context,
                                                final int nodeId,
                                                final DictionaryIdsError error) {
        NodeServer.executeOnPool(() -> {
            final CompletableFuture<int[]> future = FUTURES.remove(error.getDictionaryIdsRequestId());
            if (null == future) {
                LOGGER.warn("Received a DictionaryIdsError but the associated CompletableFuture cannot be found");
            } else {
                // The error message becomes the exception's message, which callers of get or join
                // see wrapped in the usual completion exception.
                future.completeExceptionally(new Exception(error.getErrorMessage()));
            }
        });
    }

}
