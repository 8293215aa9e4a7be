/*
 * Blocking InputStream fed with Netty buffers by another thread. appendData queues readable
 * buffers under one lock and wakes waiting readers. Each read waits for data, end of data or
 * close, bounded by a timeout counted from the start of that read, and then takes bytes from the
 * head buffer only. A buffer that has been fully read is released and dequeued, and close releases
 * everything still queued. noMoreData keeps queued data, so reads return -1 only after the queue
 * is drained.
 */
package io.lornelix.server.net.stream.input;

import io.netty.buffer.ByteBuf;
import io.netty.util.ReferenceCountUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

class NettyInputStream extends InputStream implements DataAppendable {
    private final Object lock = new Object();
    /**
     * A LinkedList is not thread-safe, so every access to it happens while holding lock.
     */
    private final Queue<ByteBuf> byteBufQueue = new LinkedList<>();
    private final long timeoutMillis;

    private boolean open = true;
    private boolean noMoreData = false;

    NettyInputStream(long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    @Override
    public void appendData(ByteBuf newBuffer) {
        // Empty buffers never enter the queue, and drained ones are removed after each read, so a
        // non-empty queue always has readable bytes at its head.
        if (!newBuffer.isReadable()) {
            ReferenceCountUtil.release(newBuffer);
            return;
        }

        synchronized (lock) {
            // Once the stream is closed or ended, new data is released and ignored.
            if (!open || noMoreData) {
                ReferenceCountUtil.release(newBuffer);
                return;
            }
            byteBufQueue.add(newBuffer);
            lock.notifyAll();
        }
    }

    @Override
    public void noMoreData() {
        synchronized (lock) {
            noMoreData = true;
            lock.notifyAll();
        }
    }

    @Override
    public int read() throws IOException {
        long start = System.nanoTime();

        try {
            synchronized (lock) {
                while (open && !noMoreData && byteBufQueue.isEmpty()) {
                    // The loop re-checks the state after each wake-up with a shrinking wait. For
                    // example, with a timeout of 5000 ms and a wake-up at 3000 ms with no data,
                    // the reader waits 2000 ms more and then computeRemainingTime throws.
                    this.lock.wait(computeRemainingTime(start));
                }

                // Close takes priority over buffered data, because close already emptied the
                // queue.
                if (!open) {
                    throw new IOException("Cannot read a closed stream");
                }

                if (byteBufQueue.isEmpty()) {
                    return -1; // noMoreData
                }
                try {
                    ByteBuf byteBuf = byteBufQueue.peek();
                    // Masking maps the signed byte to 0–255, so -1 can only mean end of stream.
                    return 0xFF & byteBuf.readByte();
                } finally {
                    // This runs after the return value has been computed, so the drained buffer is
                    // released only once its byte has been taken.
                    cleanCurrentBufferIfNeeded();
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }

    private long computeRemainingTime(long startTimeNano) throws IOException {
        long elapsedTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTimeNano);
        long remainingTime = timeoutMillis - elapsedTime;
        // Throwing instead of returning 0 matters because wait(0) would wait forever; a configured
        // timeout of 0 or less makes a read with no data fail at once.
        if (0 >= remainingTime) {
            throw new IOException("No available data after " + timeoutMillis + " ms");
        }
        return remainingTime;
    }

    @Override
    public int read(byte[] bytes) throws IOException {
        return read(bytes, 0, bytes.length);
    }

    @Override
    public int read(byte[] bytes, int off, int len) throws IOException {
        Objects.requireNonNull(bytes, "Byte array must not be null");
        if (off < 0 || len < 0 || len > bytes.length - off) {
            throw new IndexOutOfBoundsException();
        }
        if (len == 0) {
            return 0;
        }

        long start = System.nanoTime();

        try {
            synchronized (lock) {
                while (open && !noMoreData && byteBufQueue.isEmpty()) {
                    this.lock.wait(computeRemainingTime(start));
                }

                if (!open) {
                    throw new IOException("Cannot read a closed stream");
                }

                if (byteBufQueue.isEmpty()) {
                    return -1; // noMoreData
                }

                try {
                    ByteBuf byteBuf = byteBufQueue.peek();
                    // At most one buffer is read per call. For example, with len 100 and buffers
                    // of 30 and 50 bytes queued, the call returns 30.
                    int byteCount = Math.min(len, byteBuf.readableBytes());
                    byteBuf.readBytes(bytes, off, byteCount);
                    return byteCount;
                } finally {
                    cleanCurrentBufferIfNeeded();
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }

    private void cleanCurrentBufferIfNeeded() {
        ByteBuf byteBuf = byteBufQueue.peek();
        if (null != byteBuf && !byteBuf.isReadable()) {
            ReferenceCountUtil.release(byteBuf);
            byteBufQueue.remove();
            lock.notifyAll();
        }
    }

    @Override
    public int available() {
        synchronized (lock) {
            if (byteBufQueue.isEmpty()) {
                return 0;
            }
            // This sums all queued buffers, so it can exceed what a single read returns.
            return byteBufQueue.stream().mapToInt(ByteBuf::readableBytes).sum();
        }
    }

    @Override
    public void close() {
        synchronized (lock) {
            // Readers blocked in wait wake up, see the closed state and throw IOException.
            open = false;

            while (!byteBufQueue.isEmpty()) {
                ByteBuf byteBuf = byteBufQueue.remove();
                byteBuf.release();
            }
            lock.notifyAll();
        }
    }
}
