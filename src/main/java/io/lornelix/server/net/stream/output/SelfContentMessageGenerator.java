/*
 * Functional callback that builds an object from a content value and a Netty ByteBuf.
 */
package io.lornelix.server.net.stream.output;

import io.netty.buffer.ByteBuf;

@FunctionalInterface
public interface SelfContentMessageGenerator<T> {
    Object generate(T content, ByteBuf buf);
}
