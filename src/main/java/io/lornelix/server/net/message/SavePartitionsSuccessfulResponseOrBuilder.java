package io.lornelix.server.net.message;

import com.google.protobuf.MessageOrBuilder;

/**
 * Read access shared by the message and its builder, so callers can accept either one.
 */
public interface SavePartitionsSuccessfulResponseOrBuilder extends
    MessageOrBuilder {

  /**
   * <code>required int32 requestUniqueId = 1;</code>
   * @return Whether the requestUniqueId field is set.
   */
  boolean hasRequestUniqueId();
  /**
   * <code>required int32 requestUniqueId = 1;</code>
   * @return The requestUniqueId.
   */
  int getRequestUniqueId();
}
