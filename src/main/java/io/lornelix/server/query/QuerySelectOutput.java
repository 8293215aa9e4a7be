/*
 * Sends SELECT result lines for one request to the master node through a buffered data stream on
 * that node's channel. Grouped queries open the merge stream and the others open the plain result
 * stream. writeLine runs one caller's writer under a lock and then counts the line. Closing the
 * stream flushes the buffer.
 */
package io.lornelix.server.query;

import io.lornelix.server.net.ChannelsManager;
import io.lornelix.server.net.stream.output.OutputStreamService;
import io.lornelix.tree.SQL;
import io.netty.channel.Channel;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

class QuerySelectOutput implements AutoCloseable {

  /**
   * Holding the lock keeps each consumer's bytes contiguous when several threads write to the
   * shared stream.
   */
  private final Lock lock = new ReentrantLock();
  private final AtomicLong lineCounter = new AtomicLong();

  private final DataOutputStream dataOutputStream;

  private QuerySelectOutput(DataOutputStream dataOutputStream) {
    this.dataOutputStream = dataOutputStream;
  }

  static QuerySelectOutput createQuerySelectOutput(SQL sql, int masterNodeId, int requestId, int subRequestId) {
    Channel channel = ChannelsManager.instance().getNodeChannel(masterNodeId);
    OutputStream outputStream;
    if (sql.isGroup()) {
      outputStream = OutputStreamService.instance().openSelectResultMergeStream(channel, requestId, subRequestId);
    } else {
      outputStream = OutputStreamService.instance().openSelectResultStream(channel, requestId, subRequestId);
    }
    return new QuerySelectOutput(new DataOutputStream(new BufferedOutputStream(outputStream)));
  }

  void writeLine(DataOutputStreamConsumer dataOutputStreamConsumer) throws IOException {
    lock.lock();
    try {
      dataOutputStreamConsumer.consume(dataOutputStream);
    } finally {
      lock.unlock();
    }
    // The counter is incremented after the unlock, so lineCount can briefly lag behind the bytes
    // written.
    lineCounter.incrementAndGet();
  }

  long lineCount() {
    return lineCounter.get();
  }

  @Override
  public void close() throws IOException {
    dataOutputStream.close();
  }

  @FunctionalInterface
  interface DataOutputStreamConsumer {
    void consume(DataOutputStream dataOutputStream) throws IOException;
  }
}
