/*
 * Meters writes to a wrapped stream against a credit window that the recipient reports. Writers
 * raise sentBytes, while the status and close callbacks change consumedBytes, windowSize and the
 * open flag under lock and wake any waiting writer. Each write first waits while sentBytes minus
 * consumedBytes has reached windowSize, failing once the recipient closes or timeoutMillis runs
 * out, then forwards the bytes. Closing runs onClose even when the wrapped close throws.
 */
package io.lornelix.server.net.stream.output;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

/**
 * An OutputStream that blocks when the content sent exceeds the stream window size known from the
 * recipient.
 */
public class FlowControlOutputStream extends OutputStream {

  private final long timeoutMillis;
  private final OutputStream outputStream;
  private final Runnable onClose;

  private final Object lock = new Object();
  private boolean remotePeerOpen = true;
  private String remotePeerErrorMessage = null;
  private long sentBytes = 0L;
  private long consumedBytes = 0L;

  private long windowSize;

  public FlowControlOutputStream(
      long timeoutMillis, long initialWindowSize, OutputStream outputStream, Runnable onClose) {
    this.timeoutMillis = timeoutMillis;
    this.windowSize = initialWindowSize;
    this.outputStream = outputStream;
    this.onClose = onClose;
  }

  /**
   * Replaces the consumed count and window rather than adding to them, so consumedBytes is treated
   * as a running total.
   */
  public void updateConsumerStatus(long consumedBytes, long expectedWindowSize) {
    synchronized (lock) {
      this.consumedBytes = consumedBytes;
      this.windowSize = expectedWindowSize;
      lock.notifyAll();
    }
  }

  public void recipientClosed(String errorMessage) {
    synchronized (lock) {
      remotePeerOpen = false;
      remotePeerErrorMessage = errorMessage;
      lock.notifyAll();
    }
  }

  @Override
  public void write(int b) throws IOException {
    ensureWindowNotFullAndOpen();
    sentBytes += 1L;
    outputStream.write(b);
  }

  @Override
  public void write(byte[] bytes) throws IOException {
    write(bytes, 0, bytes.length);
  }

  @Override
  public void write(byte[] bytes, int off, int len) throws IOException {
    // Only checks that some window is left, not that len fits: with window 1000, 900 bytes
    // outstanding and len 500, the write proceeds and leaves 1400 outstanding.
    ensureWindowNotFullAndOpen();
    sentBytes += len;
    outputStream.write(bytes, off, len);
  }

  private void ensureWindowNotFullAndOpen() throws IOException {
    long start = System.nanoTime();

    try {
      synchronized (lock) {
        while (remotePeerOpen && windowSize <= (sentBytes - consumedBytes)) {
          lock.wait(computeRemainingTime(start));
        }
      }

      if (!remotePeerOpen) {
        throw new IOException(
            null == remotePeerErrorMessage ? "Remote peer is closed" : remotePeerErrorMessage);
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new IOException("Unexpected interruption while waiting for window availability", e);
    }
  }

  /**
   * Returns the milliseconds left, always at least 1; it throws instead of returning zero because
   * wait(0) would block with no timeout.
   */
  private long computeRemainingTime(long startTimeNano) throws IOException {
    long elapsedTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTimeNano);
    long remainingTime = timeoutMillis - elapsedTime;

    if (0 >= remainingTime) {
      throw new IOException("Unable to write any data after " + timeoutMillis + " ms");
    }

    return remainingTime;
  }

  @Override
  public void flush() throws IOException {
    outputStream.flush();
  }

  @Override
  public void close() throws IOException {
    try {
      outputStream.close();
    } finally {
      onClose.run();
    }
  }
}
