package io.lornelix.server.net.stream.output;

import io.lornelix.server.net.codec.StreamChunk;
import io.lornelix.server.net.message.EndDataStream;
import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Objects;

/**
 *
 * @param <T> Type corresponding to the Data Stream "start" message
 */
class NettyOutputStream<T> extends OutputStream {

  private static final int DEFAULT_BUFFER_SIZE = 8 * 1024; // 8k

  private final Channel channel;
  private final long streamId;
  private final int bufferSize;
  private final T startMessage;
  private final SelfContentMessageGenerator<T> messageGenerator;

  private boolean startMessageSent = false;
  private boolean open = true;
  private ByteBuf buffer = null;

  NettyOutputStream(Channel channel, long streamId, T startMessage, SelfContentMessageGenerator<T> messageGenerator, int bufferSize) {
    if (0 >= bufferSize) {
      throw new IllegalArgumentException("Buffer size must be a positive integer");
    }

    this.messageGenerator = messageGenerator;
    this.channel = channel;
    this.streamId = streamId;
    this.bufferSize = bufferSize;
    this.startMessage = startMessage;
  }

  NettyOutputStream(Channel channel, long streamId, T startMessage, SelfContentMessageGenerator<T> messageGenerator) {
    this(channel, streamId, startMessage, messageGenerator, DEFAULT_BUFFER_SIZE);
  }

  @Override
  public void write(int b) throws IOException {
    checkIsOpen();

    initBufferIfNeeded();
    buffer.writeByte(b);

    // A chunk is sent only once the buffer reaches bufferSize, so small writes stay buffered until
    // a later write or close.
    flush();
  }

  @Override
  public void write(byte[] bytes) throws IOException {
    write(bytes, 0, bytes.length);
  }

  @Override
  public void write(byte[] bytes, int off, int len) throws IOException {
    checkIsOpen();
    Objects.requireNonNull(bytes, "Data cannot be null");

    if (len == 0) { // nothing to write
      return;
    }

    initBufferIfNeeded();
    buffer.writeBytes(bytes, off, len);

    flush();
  }

  @Override
  public void flush() {
    // A partial buffer is kept, so flush() on its own never sends fewer than bufferSize bytes. A
    // single large write can produce a chunk bigger than bufferSize.
    if (null != buffer && bufferSize <= buffer.writerIndex()) {
      // Send first the "start" message (if not already sent)
      if (!startMessageSent) {
        // Written without a flush so it goes out ahead of the first chunk in the writeAndFlush
        // below.
        channel.write(startMessage);
        startMessageSent = true;
      }

      // Send the data chunk
      // Note: the flush will be done by `writeAndFlush`
      channel.writeAndFlush(new StreamChunk(streamId, buffer));
      // The chunk now owns the buffer, so the next write allocates a fresh one.
      buffer = null;
    }
  }

  @Override
  public void close() throws IOException {
    if (open) {
      open = false;

      // If no chunk was ever sent, all the data goes in one self-content message and the start
      // message is never sent.
      if (startMessageSent) {
        closeWithEndDataStream();
      } else {
        closeWithSelfContentMessage();
      }
    }
  }

  /**
   * Close the stream using a Self Content message type. This message is sent when all the data is
   * sent using only one message.
   */
  private void closeWithSelfContentMessage() {
    // The generator takes ownership of the buffer. A zero-capacity buffer stands for a stream
    // closed without any data.
    ByteBuf rawData = (null == buffer) ? channel.alloc().buffer(0, 0) : buffer;
    Object selfContentMessage = messageGenerator.generate(startMessage, rawData);

    channel.writeAndFlush(selfContentMessage);
  }

  /**
   * Close the stream using a "end data stream" after sending the remaining data chunk.
   */
  private void closeWithEndDataStream() {
    if (null != buffer) {
      if (buffer.isReadable()) {
        // Send the chunk without starting a flush (the flush will be done afterward)
        channel.write(new StreamChunk(streamId, buffer));
      } else {
        // Nothing to send
        buffer.release();
      }
    }
    // Now release the buffer reference
    buffer = null;

    EndDataStream endDataStream =
        EndDataStream.newBuilder()
            .setStreamId(streamId)
            .build();
    channel.writeAndFlush(endDataStream);
  }

  private void checkIsOpen() throws IOException {
    if (!open) {
      throw new IOException("Cannot write on a closed stream");
    }
  }

  private void initBufferIfNeeded() {
    if (null == buffer) {
      buffer = channel.alloc().buffer();
    }
  }
}
