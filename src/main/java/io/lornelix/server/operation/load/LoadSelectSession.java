/*
 * Spreads the rows of a select across cluster nodes for loading. Each row is turned into strings,
 * a node id is asked from the node supplier, and the row is written to that node's stream. One
 * NodeSession per node id is kept in a concurrent map and created on first use; creating it opens
 * a load-select stream on the node's channel, tagged with the request id, user, schema and table.
 * Rows are framed and buffered per node, and close ends every node stream that was opened.
 */
package io.lornelix.server.operation.load;

import io.lornelix.Field;
import io.lornelix.VTable;
import io.lornelix.file.IO;
import io.lornelix.server.net.ChannelsManager;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.stream.output.OutputStreamService;
import io.lornelix.tree.ValStr;
import io.lornelix.util.TimestampParser;
import io.netty.channel.Channel;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntSupplier;


class LoadSelectSession implements Closeable {
    private final Map<Integer, NodeSession> nodeSessions = new ConcurrentHashMap<>();
    /**
     * Asked once per row for the node that receives it.
     */
    private final IntSupplier nodeSupplier = NetworkService.instance().createRoundRobinNodeSupplier();
    private final int requestId;
    private final String user;
    private final VTable vTable;
    /**
     * Indexed by column position, so it needs at least as many entries as any row has columns.
     * Only TIMESTAMP entries change how a value is turned into a string.
     */
    private final Field.Type[] selectFieldType;

    LoadSelectSession(int requestId, String user, VTable vTable, Field.Type[] selectFieldType) {
        this.requestId = requestId;
        this.user = user;
        this.vTable = vTable;
        this.selectFieldType = selectFieldType;
    }

    void send(List<Object[]> dataLines) throws IOException {
        for (Object[] dataLine : dataLines) {
            // Rows go out one at a time. An IOException on one row stops the loop, and the rows
            // before it stay written to their node streams.
            send(toStringArray(dataLine));
        }
    }

    private void send(String[] dataLine) throws IOException {
        // A new node id is taken for every row, so one batch can open sessions on several nodes.
        final int nodeId = nodeSupplier.getAsInt();
        nodeSession(nodeId).sendLoad(dataLine);
    }

    /**
     * Counts the distinct node ids that have received at least one row, because a session exists
     * only after its first row.
     */
    int sessionsCount() {
        return nodeSessions.size();
    }

    private String[] toStringArray(Object[] dataLine) {
        final String[] stringLine = new String[dataLine.length];
        for (int i = 0; i < dataLine.length; i++) {
            // A null value becomes ValStr.NULL_STRING rather than a Java null. For example, the
            // row {null, ts, 42} with types {?, TIMESTAMP, INT} becomes {NULL_STRING,
            // TimestampParser.format(ts), "42"}.
            if (dataLine[i] == null)
                stringLine[i] = ValStr.NULL_STRING;
            else if (selectFieldType[i] == Field.Type.TIMESTAMP)
                stringLine[i] = TimestampParser.format((Timestamp) dataLine[i]);
            else
                stringLine[i] = dataLine[i].toString();
        }
        return stringLine;
    }


    private NodeSession nodeSession(int nodeId) {
        // computeIfAbsent keeps at most one session per node id even when callers race. The
        // channel lookup and the opening of the stream happen only for a node's first row.
        return nodeSessions.computeIfAbsent(nodeId, key -> {
            final Channel channel = ChannelsManager.instance().getNodeChannel(key);
            final OutputStream outputStream = OutputStreamService.instance().openLoadSelectStream(
                    channel, requestId, user, vTable.getSchema().getName(), vTable.getName());
            return new NodeSession(outputStream);
        });
    }

    @Override
    public void close() {
        // Every stream is closed even if one fails, and the first failure is then rethrown. Rows
        // sit in the buffer until a stream is flushed or closed.
        IOException failure = null;
        // Only streams that were actually opened are closed, so nodes that never got a row see no
        // stream at all.
        for (NodeSession session : nodeSessions.values()) {
            try {
                session.close();
            } catch (IOException e) {
                if (failure == null)
                    failure = e;
                else
                    failure.addSuppressed(e);
            }
        }
        if (failure != null)
            throw new UncheckedIOException(failure);
    }

    /**
     * Sends one node's rows through a buffered DataOutputStream over that node's load-select
     * stream.
     */
    private static class NodeSession implements Closeable {
        private final DataOutputStream dataOutputStream;

        NodeSession(OutputStream outputStream) {
            this.dataOutputStream = new DataOutputStream(new BufferedOutputStream(outputStream));
        }

        /**
         * Each row is framed as the byte 1, then the column count as an int, then each string
         * through IO.save. A 3-column row gives 1, 3 and three saved strings. Synchronizing keeps
         * rows from different threads from interleaving on the same stream.
         */
        private synchronized void sendLoad(String[] dataLine) throws IOException {
            dataOutputStream.write(1);
            dataOutputStream.writeInt(dataLine.length);
            for (String data : dataLine) {
                IO.save(dataOutputStream, data);
            }
        }

        @Override
        public void close() throws IOException {
            // Closing the DataOutputStream flushes its buffer first and then closes the node
            // stream beneath it.
            dataOutputStream.close();
        }
    }
}
