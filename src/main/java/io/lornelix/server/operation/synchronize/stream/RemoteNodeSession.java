/*
 * Turns each insert into one binary record and writes it to a stream opened toward another node.
 * SynchronizeStreamProcessor reads those records back in the same order. Records pass through a
 * buffer, and closing the session closes the stream.
 */
package io.lornelix.server.operation.synchronize.stream;

import io.lornelix.Table;
import io.lornelix.ValueConverter;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * This class is responsible to contain FetchStream state for one targeted remote node, and to
 * send data to this node.
 */
class RemoteNodeSession implements FetchStreamSession.NodeSession {

    private final OutputStream outputStream;

    RemoteNodeSession(OutputStream outputStream) {
        // Buffering lets several small records reach the underlying stream in one write; nothing
        // is guaranteed to go out before the buffer fills or close runs.
        this.outputStream = new BufferedOutputStream(outputStream);
    }

    @Override
    public void sendInsert(Table table, int tableId, int ipart, Object[] dims, Object[] vals, Object[] aggs,
                           Object[] countDistinctValues, long nbDuplicates) throws IOException {
        // The whole record is built in memory first, so if serialization throws partway through,
        // no partial record reaches the stream.
        try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(1024)) {
            try (DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream)) {
                // Simple aggregation
                //  => [Byte(aggcall)]
                //  => [Integer(tableId)] => [Integer(ipart)]
                //  => [Object[](dims values)]
                //  => [Object[](values)]
                //  => [Object[](aggs values)]
                //  => [Object[](countDistinct) ]
                //  => [Long (nbRows)]
                dataOutputStream.write(1);
                // The reader consumes the leading byte in its loop test and then expects these
                // fields in exactly this order, so any change must be mirrored in processOneLine.
                dataOutputStream.writeInt(tableId);
                dataOutputStream.writeInt(ipart);
                ValueConverter.write(dataOutputStream, dims);
                ValueConverter.write(dataOutputStream, vals);
                ValueConverter.write(dataOutputStream, aggs);
                // The reader turns an empty aggs or count-distinct array into null.
                ValueConverter.write(dataOutputStream, countDistinctValues);
                dataOutputStream.writeLong(nbDuplicates);
            }
            // The inner try has already closed the DataOutputStream, flushing it into the byte
            // array; closing a ByteArrayOutputStream has no effect, so writeTo still works.
            byteArrayOutputStream.writeTo(outputStream);
        }
    }

    @Override
    public void close() throws IOException {
        // Flushes the remaining buffered records and then closes the stream, which ends the
        // reader's loop at -1.
        outputStream.close();
    }
}
