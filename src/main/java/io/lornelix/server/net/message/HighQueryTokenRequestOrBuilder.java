/*
 * Read access to field 1 and its presence, shared by messages and builders.
 */
package io.lornelix.server.net.message;

import com.google.protobuf.MessageOrBuilder;

public interface HighQueryTokenRequestOrBuilder extends MessageOrBuilder {
    boolean hasRequestUniqueId();

    int getRequestUniqueId();
}
