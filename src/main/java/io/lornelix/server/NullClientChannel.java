/*
 * Client channel with no underlying connection. Every write method, flush and getInputStream throw
 * an IOException saying the data link between node servers is broken, so code using this channel
 * fails at its first transfer. getOutputStream and getSocket return null, close and resetSize do
 * nothing, and getSize always reports 0.
 */
package io.lornelix.server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

public class NullClientChannel extends ClientChannel {
    private static final String ERROR_MSG = "broken data link between nodeservers";
    /**
     * Passes null to the parent because there is no socket to wrap.
     */
    NullClientChannel() {
        super(null);
    }

    @Override
    public DataOutputStream getOutputStream() {
        return null;
    }

    @Override
    public DataInputStream getInputStream() throws IOException {
        throw new IOException(ERROR_MSG);
    }

    @Override
    public Socket getSocket() {
        return null;
    }

    /**
     * Closing succeeds without effect, so cleanup code does not hit the broken-link error.
     */
    @Override
    public void close() throws IOException {
        // Nothing to close.
    }

    @Override
    public void write(int b) throws IOException {
        throw new IOException(ERROR_MSG);
    }

    @Override
    public void write(byte[] b) throws IOException {
        throw new IOException(ERROR_MSG);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        throw new IOException(ERROR_MSG);
    }

    @Override
    public void writeBoolean(boolean v) throws IOException {
        throw new IOException(ERROR_MSG);
    }

    @Override
    public void writeByte(int v) throws IOException {
        throw new IOException(ERROR_MSG);
    }

    @Override
    public void writeShort(int v) throws IOException {
        throw new IOException(ERROR_MSG);
    }

    @Override
    public void writeChar(int v) throws IOException {
        throw new IOException(ERROR_MSG);
    }

    @Override
    public void writeInt(int v) throws IOException {
        throw new IOException(ERROR_MSG);
    }

    @Override
    public void writeLong(long v) throws IOException {
        throw new IOException(ERROR_MSG);
    }

    @Override
    public void writeFloat(float v) throws IOException {
        throw new IOException(ERROR_MSG);
    }

    @Override
    public void writeDouble(double v) throws IOException {
        throw new IOException(ERROR_MSG);
    }

    @Override
    public void writeBytes(String s) throws IOException {
        throw new IOException(ERROR_MSG);
    }

    @Override
    public void writeChars(String s) throws IOException {
        throw new IOException(ERROR_MSG);
    }

    @Override
    @Deprecated
    public void writeUTF(String s) throws IOException {
        throw new IOException(ERROR_MSG);
    }

    @Override
    public void writeString(String s) throws IOException {
        throw new IOException(ERROR_MSG);
    }

    @Override
    public void flush() throws IOException {
        throw new IOException(ERROR_MSG);
    }

    /**
     * Nothing is ever written, so the size stays 0.
     */
    @Override
    public long getSize() {
        return 0;
    }

    @Override
    public void resetSize() {
        // Nothing
    }
}
