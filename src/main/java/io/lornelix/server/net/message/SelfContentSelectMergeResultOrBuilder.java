/*
 * Read access shared by the message and its Builder: one has-method per field reports presence,
 * and one getter returns its value.
 */
package io.lornelix.server.net.message;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;

public interface SelfContentSelectMergeResultOrBuilder extends
        MessageOrBuilder {

    boolean hasStreamId();

    long getStreamId();

    boolean hasRequestUniqueId();

    int getRequestUniqueId();

    boolean hasSubRequestId();

    int getSubRequestId();

    boolean hasRawData();

    ByteString getRawData();
}
