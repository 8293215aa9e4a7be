/*
 * Pairs a stream identifier with the chunk's payload and forwards all reference counting to that
 * payload buffer, so releasing the chunk releases the payload. MultiDecoder builds chunks from
 * inbound frames, and StreamChunkEncoder writes them back out.
 */
package io.lornelix.server.net.codec;

import io.netty.buffer.ByteBuf;
import io.netty.util.ReferenceCounted;

/**
 * Represents a subchunk for the Lornelix Stream Protocol.
 *
 */
public class StreamChunk implements ReferenceCounted {

    /**
     * Identifier of the stream represented by this {@link StreamChunk}.
     */
    private final long streamId;

    /**
     * {@link ByteBuf} corresponding to this {@link StreamChunk}.
     */
    private final ByteBuf byteBuf;

    /**
     * The chunk takes over the reference held on byteBuf; one release of the chunk drops it.
     */
    public StreamChunk(long streamId, ByteBuf byteBuf) {
        this.streamId = streamId;
        this.byteBuf = byteBuf;
    }

    @Override
    public int refCnt() {
        return this.byteBuf.refCnt();
    }

    @Override
    public ReferenceCounted retain() {
        this.byteBuf.retain();
        return this;
    }

    @Override
    public ReferenceCounted retain(int increment) {
        this.byteBuf.retain(increment);
        return this;
    }

    @Override
    public ReferenceCounted touch() {
        this.byteBuf.touch();
        return this;
    }

    @Override
    public ReferenceCounted touch(Object hint) {
        this.byteBuf.touch(hint);
        return this;
    }

    @Override
    public boolean release() {
        return this.byteBuf.release();
    }

    @Override
    public boolean release(int decrement) {
        return this.byteBuf.release(decrement);
    }

    public long streamId() {
        return streamId;
    }

    /**
     * Hands out the buffer without adding a reference, so a caller that keeps it past the chunk's
     * release must retain it, as StreamChunkEncoder does.
     */
    public ByteBuf byteBuf() {
        return byteBuf;
    }
}
