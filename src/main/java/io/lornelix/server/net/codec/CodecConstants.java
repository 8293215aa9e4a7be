package io.lornelix.server.net.codec;

/**
 * First int of every frame; it selects which decoder reads the rest.
 */
final class CodecConstants {

    /**
     * Lornelix Protocol Buffer type.
     */
    static final int PROTOBUF_MESSAGE = 0x1;

    /**
     * Lornelix Stream Chunk type.
     */
    static final int STREAM_CHUNK = 0x2;

    private CodecConstants() {

    }

}
