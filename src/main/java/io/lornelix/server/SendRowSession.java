package io.lornelix.server;

import io.lornelix.file.IO;
import io.lornelix.server.net.ChannelsManager;
import io.lornelix.server.net.stream.output.OutputStreamService;
import io.lornelix.tree.SQL;
import io.lornelix.tree.ValStr;
import io.netty.channel.Channel;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * Encapsulates a {@link DataOutputStream} for each node when sending rows to one or several node of a cluster.
 *
 */
public class SendRowSession implements Closeable {

    /**
     * Holds one session per node id, created on first use and reused for the rest of the request.
     * Every access is guarded by synchronizing on this map.
     */
    private final Map<Integer, Session> sessions = new HashMap<>();
    private final int                   requestId;
    private final int                   subId;
    private final SQL.Type[]            type;

    /**
     * Creates a new instance
     *
     * @param requestId the request ID
     * @param subId the subId
     * @param type the types of the columns
     */
    public SendRowSession(final int requestId, final int subId, final SQL.Type[] type) {
        this.requestId = requestId;
        this.subId = subId;
        this.type = type;
    }

    /**
     * Sends the rows to the specified node. The rows are serialized using the column types.
     *
     * @param nodeId the ID of the node
     * @param lines all the rows
     * @param start the first rows to send in {@code lines}
     * @param nb the number of rows to send in {@code lines}
     *
     * @throws IOException if an I/O error occurs
     */
    public void sendRow(final int nodeId, final List<Object[]> lines, final int start, final int nb) throws IOException {

        session(nodeId).sendRow(lines, type, start, nb);
    }

    /**
     * Sends the row to the specified node. The row is serialized using the column types.
     *
     * @param nodeId the ID of the node
     * @param row the row
     *
     * @throws IOException if an I/O error occurs
     */
    public void sendRow(final int nodeId, final Object[] row) throws IOException {

        session(nodeId).sendRow(row, type);
    }

    /**
     * The first call for a node opens its stream, even when nothing will be written. The lock
     * makes concurrent callers for the same node share one stream.
     */
    private Session session(final int nodeId) throws IOException {

        synchronized (sessions) {
            Session session = sessions.get(nodeId);
            if (null != session) {
                return session;
            }else {
                Session newSession = new Session(openSendRowStream(nodeId));
                sessions.put(nodeId, newSession);
                return newSession;
            }
        }
    }

    private DataOutputStream openSendRowStream(final int nodeId) throws IOException {

        final Channel channel = ChannelsManager.instance().getNodeChannel(nodeId);
        // Nothing is put in the map when this throws, so a later call for the same node tries to
        // open it again.
        if (channel == null) {
            throw new IOException("No channel for node: " + nodeId);
        }

        final OutputStream outputStream = OutputStreamService.instance().openSendRowStream(channel,
                                                                                           nodeId,
                                                                                           requestId,
                                                                                           subId
                                                                                          );
        // The stream is buffered, so bytes reach the channel only when the buffer fills or the
        // stream is closed. close() must be called to send the tail.
        return new DataOutputStream(new BufferedOutputStream(outputStream));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() {

        synchronized (sessions) {
            // closeQuietly keeps going when one stream fails to close. Clearing the map means a
            // later sendRow opens fresh streams.
            sessions.values().forEach(IOUtils::closeQuietly);
            sessions.clear();
        }
    }

    private static class Session implements Closeable {

        private final DataOutputStream dataOutputStream;

        private Session(final DataOutputStream dataOutputStream) {
            this.dataOutputStream = dataOutputStream;
        }

        private void sendRow(final List<Object[]> lines, final SQL.Type[] type, final int start, final int nb) throws IOException {
            // Rows start to start + nb - 1 must exist in lines. This loop is not synchronized as a
            // whole, so rows from concurrent batches to the same node may alternate row by row.
            for (int i = 0; i < nb; i++) {
                final Object[] row = lines.get(start + i);
                sendRow(row, type);
            }
        }

        /**
         * Synchronized per session, so the bytes of one row are never mixed with another row's
         * bytes.
         */
        private synchronized void sendRow(final Object[] row, final SQL.Type[] type) throws IOException {

            // A marker byte 1 comes before every row.
            dataOutputStream.write(1);
            for (int n = 0; n < row.length; n++) {
                Object val = row[n];
                // type needs at least row.length entries. Columns of any other type write nothing.
                switch (type[n]) {
                    case STRING:
                        // Nulls are written as NULL_STRING, Long.MIN_VALUE or NaN. A real value
                        // equal to one of these reads back the same as null. A value of the wrong
                        // class throws ClassCastException.
                        IO.save(dataOutputStream, val != null ? (String) val : ValStr.NULL_STRING);
                        break;
                    case LONG:
                        dataOutputStream.writeLong(val != null ? (Long) val : Long.MIN_VALUE);
                        break;
                    case DOUBLE:
                        dataOutputStream.writeDouble(val != null ? (Double) val : Double.NaN);
                        break;
                    default:
                        break;
                }
            }
        }

        @Override
        public void close() throws IOException {

            dataOutputStream.close();
        }
    }
}
