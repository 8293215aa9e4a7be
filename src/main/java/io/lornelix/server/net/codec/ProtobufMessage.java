/*
 * Wraps the protobuf part of a frame and forwards every reference-counting call to that buffer.
 * When Netty releases the wrapper after CustomProtobufDecoder.decode, the slice that MultiDecoder
 * retained is freed.
 */
package io.lornelix.server.net.codec;

import io.netty.buffer.ByteBuf;
import io.netty.util.ReferenceCounted;

/**
 * Type for Protocol Buffers ByteBuf.
 *
 */
class ProtobufMessage implements ReferenceCounted {

    private final ByteBuf byteBuf;

    ProtobufMessage(ByteBuf byteBuf) {
        this.byteBuf = byteBuf;
    }

    @Override
    public int refCnt() {
        return this.byteBuf.refCnt();
    }

    @Override
    public ReferenceCounted retain() {
        // Returns the wrapper rather than the buffer, so callers keep the ReferenceCounted object
        // they passed in.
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

    ByteBuf byteBuf() {
        return byteBuf;
    }
}
