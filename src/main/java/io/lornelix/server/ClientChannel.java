/*
 * Wraps a DataOutputStream as a data sink that counts the bytes it writes and remembers the first
 * write failure. Each write method delegates to the wrapped stream, adds the encoded byte count to
 * an atomic counter, and records any IOException so that later writes and flushes fail at once
 * with AlreadyReportedException. writeString and the static readString form a pair: strings are
 * sent with a two-byte tag, 'S' for the modified UTF-8 form or 'L' for an int length plus UTF-8
 * bytes, and the reader picks its decoder from that tag. Only the socket constructor registers the
 * channel with ChannelMonitor, and close unregisters it.
 */
package io.lornelix.server;

import io.lornelix.exception.AlreadyReportedException;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.FilterOutputStream;
import java.io.Flushable;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ClientChannel extends FilterOutputStream implements DataOutput, Closeable, Flushable {
    private static final Logger LOGGER = LogManager.getLogger(ClientChannel.class);
    private static final boolean DEBUG_INFO = false;
    private Socket socket;
    private DataOutputStream outputStream;
    private DataInputStream inputStream;
    /**
     * Running total of bytes written since construction or the last resetSize; atomic so it can be
     * read and reset while another thread writes.
     */
    private AtomicLong size = new AtomicLong(0);
    private String path;
    private boolean closed;
    /**
     * The first IOException raised by the wrapped stream; once set, every write and flush throws
     * AlreadyReportedException wrapping it instead of touching the stream again.
     */
    private IOException outputStreamException;
    /**
     * Set and read only by callers; the write methods check outputStreamException, not this flag.
     */
    private boolean inError = false;
    private Exception stackOnCreation;

    /**
     * Only this constructor registers with ChannelMonitor, so only socket-backed channels are
     * tracked by it.
     */
    public ClientChannel(Socket socket, DataOutputStream outputStream) {
        this(socket, outputStream, null, null);
        ChannelMonitor.getInstance().register(this);
    }
    public ClientChannel(String path, DataOutputStream outputStream) {
        this(null, outputStream, null, path);
    }
    public ClientChannel(DataOutputStream outputStream) {
        this(null, outputStream, null, null);
    }
    /**
     * Hands the same stream to FilterOutputStream, so the inherited out field and outputStream
     * refer to one object.
     */
    private ClientChannel(Socket socket, DataOutputStream outputStream, DataInputStream inputStream, String path) {
        super(outputStream);
        this.socket = socket;
        this.outputStream = outputStream;
        this.inputStream = inputStream;
        this.path = path;
    }

    public boolean isInError() {
        return inError;
    }

    public void setInError(boolean inError) {
        this.inError = inError;
    }

    public DataOutputStream getOutputStream() {
        return outputStream;
    }

    /**
     * Creates the buffered input stream on first use, checking again inside the lock so two
     * threads cannot each wrap the socket stream; it needs a socket, which only the socket
     * constructor supplies.
     */
    public DataInputStream getInputStream() throws IOException {
        if (inputStream == null) {
            synchronized (this) {
                if (inputStream == null) {
                    inputStream = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                }
            }
        }
        return inputStream;
    }

    public Socket getSocket() {
        return socket;
    }

    @Override
    public void close() throws IOException {
        // Marked before any close call, so finalize does not log a channel whose close began but
        // threw.
        closed = true;
        if (socket != null) {
            // With a socket that is still open, both streams are closed before the socket itself;
            // an already closed socket is left alone along with its streams.
            if (!socket.isClosed()) {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
                socket.close();
            }
        } else {
            if (inputStream != null) {
                inputStream.close();
            }
            if (outputStream != null) {
                outputStream.close();
            }

        }
        // Reached only when no close call above threw.
        ChannelMonitor.getInstance().unregister(this);
    }

    @Override
    public void write(int b) throws IOException {
        // The same pattern follows in every writer: the error field is checked first, the counter
        // grows only after the delegate call succeeds, and a failure is stored before it is
        // rethrown.
        if (outputStreamException == null) {
            try {
                outputStream.write(b);
                incSize(1);
            } catch (IOException e) {
                outputStreamException = e;
                throw e;
            }
        } else {
            throw new AlreadyReportedException(outputStreamException);
        }
    }

    @Override
    public void write(byte[] b) throws IOException {
        if (outputStreamException == null) {
            try {
                outputStream.write(b);
                incSize(b.length);
            } catch (IOException e) {
                outputStreamException = e;
                throw e;
            }
        } else {
            throw new AlreadyReportedException(outputStreamException);
        }
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if (outputStreamException == null) {
            try {
                outputStream.write(b, off, len);
                incSize(len);
            } catch (IOException e) {
                outputStreamException = e;
                throw e;
            }
        } else {
            throw new AlreadyReportedException(outputStreamException);
        }
    }

    @Override
    public void writeBoolean(boolean v) throws IOException {
        if (outputStreamException == null) {
            try {
                outputStream.writeBoolean(v);
                incSize(1);
            } catch (IOException e) {
                outputStreamException = e;
                throw e;
            }
        } else {
            throw new AlreadyReportedException(outputStreamException);
        }
    }

    @Override
    public void writeByte(int v) throws IOException {
        if (outputStreamException == null) {
            try {
                outputStream.writeByte(v);
                incSize(1);
            } catch (IOException e) {
                outputStreamException = e;
                throw e;
            }
        } else {
            throw new AlreadyReportedException(outputStreamException);
        }
    }

    @Override
    public void writeShort(int v) throws IOException {
        if (outputStreamException == null) {
            try {
                outputStream.writeShort(v);
                incSize(2);
            } catch (IOException e) {
                outputStreamException = e;
                throw e;
            }
        } else {
            throw new AlreadyReportedException(outputStreamException);
        }
    }

    @Override
    public void writeChar(int v) throws IOException {
        if (outputStreamException == null) {
            try {
                outputStream.writeChar(v);
                incSize(2);
            } catch (IOException e) {
                outputStreamException = e;
                throw e;
            }
        } else {
            throw new AlreadyReportedException(outputStreamException);
        }
    }

    @Override
    public void writeInt(int v) throws IOException {
        if (outputStreamException == null) {
            try {
                outputStream.writeInt(v);
                incSize(4);
            } catch (IOException e) {
                outputStreamException = e;
                throw e;
            }
        } else {
            throw new AlreadyReportedException(outputStreamException);
        }
    }

    @Override
    public void writeLong(long v) throws IOException {
        if (outputStreamException == null) {
            try {
                outputStream.writeLong(v);
                incSize(8);
            } catch (IOException e) {
                outputStreamException = e;
                throw e;
            }
        } else {
            throw new AlreadyReportedException(outputStreamException);
        }
    }

    @Override
    public void writeFloat(float v) throws IOException {
        if (outputStreamException == null) {
            try {
                outputStream.writeFloat(v);
                incSize(4);
            } catch (IOException e) {
                outputStreamException = e;
                throw e;
            }
        } else {
            throw new AlreadyReportedException(outputStreamException);
        }
    }

    @Override
    public void writeDouble(double v) throws IOException {
        if (outputStreamException == null) {
            try {
                outputStream.writeDouble(v);
                incSize(8);
            } catch (IOException e) {
                outputStreamException = e;
                throw e;
            }
        } else {
            throw new AlreadyReportedException(outputStreamException);
        }
    }

    @Override
    public void writeBytes(String s) throws IOException {
        if (outputStreamException == null) {
            try {
                outputStream.writeBytes(s);
                // writeBytes emits one byte per char (the low eight bits), so the count equals the
                // string length.
                incSize(s.length());
            } catch (IOException e) {
                outputStreamException = e;
                throw e;
            }
        } else {
            throw new AlreadyReportedException(outputStreamException);
        }
    }

    @Override
    public void writeChars(String s) throws IOException {
        if (outputStreamException == null) {
            try {
                outputStream.writeChars(s);
                // Two bytes per char, so "abc" adds 6.
                incSize(s.length() * 2);
            } catch (IOException e) {
                outputStreamException = e;
                throw e;
            }
        } else {
            throw new AlreadyReportedException(outputStreamException);
        }
    }

    @Override
    @Deprecated
    public void writeUTF(String s) throws IOException {
        if (outputStreamException == null) {
            try {
                outputStream.writeUTF(s);
                // Two bytes for the length prefix plus the modified UTF-8 body; for "é" that is 2
                // + 2 = 4.
                incSize(2 + computeLength(s));
            } catch (IOException e) {
                outputStreamException = e;
                throw e;
            }
        } else {
            throw new AlreadyReportedException(outputStreamException);
        }
    }

    /**
     * Gives the modified UTF-8 length that writeUTF produces, without the length prefix.
     */
    private int computeLength(String s) {
        int utflen = 0;
        /* use charAt instead of copying String to char array */
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Char 0 falls outside this range and counts as two bytes, as in modified UTF-8; each
            // surrogate half is above 0x07FF and counts three, so one emoji (two chars) adds 6.
            if ((c >= 0x0001) && (c <= 0x007F)) {
                utflen++;
            } else if (c > 0x07FF) {
                utflen += 3;
            } else {
                utflen += 2;
            }
        }
        return utflen;
    }

    /**
     * Writes tag 'L', the UTF-8 byte count as an int, then the bytes, which allows payloads past
     * the 65535-byte limit of writeUTF.
     */
    private void writeBigString(String s) throws IOException {
        if (outputStreamException == null) {
            try {
                outputStream.writeChar(0x4C); //L
                byte data[] = s.getBytes(StandardCharsets.UTF_8);
                outputStream.writeInt(data.length);
                outputStream.write(data);
                // 2 for the tag, 4 for the length, then the data; "hi" adds 8.
                incSize(2 + 4 + data.length);
            } catch (IOException e) {
                outputStreamException = e;
                throw e;
            }
        } else {
            throw new AlreadyReportedException(outputStreamException);
        }
    }
    /**
     * Writes tag 'S' followed by writeUTF output, which readString decodes with readUTF.
     */
    private void writeSmallString(String s) throws IOException {
        if (outputStreamException == null) {
            try {
                outputStream.writeChar(0x53); //S
                outputStream.writeUTF(s);
                // Tag, length prefix and body: "hi" adds 2 + 2 + 2 = 6.
                incSize(2 + 2 + computeLength(s));
            } catch (IOException e) {
                outputStreamException = e;
                throw e;
            }
        } else {
            throw new AlreadyReportedException(outputStreamException);
        }
    }
    /**
     * Picks the encoding from the char count so the small form never exceeds the 65535-byte limit
     * of writeUTF: every char encodes to at most three bytes, so anything under 21845 chars fits.
     */
    public void writeString(String s) throws IOException {
        if (outputStreamException == null) {
            try {
                int sz = s.length();
                if (sz >= 65535) {
                    writeBigString(s);
                } else if (sz < 65535 / 3) {
                    writeSmallString(s);
                } else {
                    writeBigString(s);
                }
            } catch (IOException e) {
                outputStreamException = e;
                throw e;
            }
        } else {
            throw new AlreadyReportedException(outputStreamException);
        }
    }
    public static String readString(DataInputStream ds) throws IOException {
        char c = ds.readChar();
        // Any tag other than 'L' is decoded as the 'S' form.
        if (c == 'L') {
            int size = ds.readInt();
            // A negative length cannot come from writeBigString, so it is reported as an error
            // before any allocation.
            if (size < 0) {
                throw new IOException("Invalid string length: " + size);
            }
            byte []data = readBytes(ds, size);
            return new String(data, StandardCharsets.UTF_8);
        }
        //S
        return ds.readUTF();
    }

    /**
     * Reads exactly size bytes in slices of at most 8192, so memory grows with the bytes actually
     * received rather than the declared length; 20000 is read as 8192, 8192 and 3616, and 0 yields
     * an empty array.
     */
    private static byte[] readBytes(DataInputStream ds, int size) throws IOException {
        final int chunk = 8192;
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(size, chunk));
        byte[] buffer = new byte[Math.min(size, chunk)];
        int remaining = size;
        while (remaining > 0) {
            int n = Math.min(remaining, buffer.length);
            ds.readFully(buffer, 0, n);
            out.write(buffer, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    @Override
    public void flush() throws IOException {
        // Flushing follows the same stored-error rule as writing but leaves the byte counter
        // unchanged.
        if (outputStreamException == null) {
            try {
                outputStream.flush();
            } catch (IOException e) {
                outputStreamException = e;
                throw e;
            }
        } else {
            throw new AlreadyReportedException(outputStreamException);
        }
    }

    public long getSize() {
        return size.get();
    }

    public void resetSize() {
        size.set(0);
    }

    /**
     * If the total wraps past Long.MAX_VALUE and turns negative, the counter restarts at zero
     * instead of staying negative.
     */
    protected void incSize(long value) {
        long tmp = size.addAndGet(value);
        if (tmp < 0) {
            size.set(0);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // Logs only at debug level, and only for a channel whose close was never called.
        if (!closed && LOGGER.isDebugEnabled()) {
            LOGGER.debug("channel finalized but not closed (" + out + ") (" + socket + ")  (" + path + ")");
        }
        super.finalize();
    }
}
