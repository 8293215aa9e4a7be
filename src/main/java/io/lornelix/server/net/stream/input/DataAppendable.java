/*
 * Receiving end of a stream: buffers are pushed in, then end of data is signalled.
 */
package io.lornelix.server.net.stream.input;

import io.netty.buffer.ByteBuf;

public interface DataAppendable {
    void appendData(ByteBuf newBuffer);

    void noMoreData();
}
