package io.lornelix.server.net.message;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;

/**
 * Read-only view shared by the message and its Builder, so callers can read these fields from
 * either. The getters return 0, "" or false for unset fields, so use the has methods to test
 * presence.
 */
public interface AddIndexInsertsExecutionErrorOrBuilder extends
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

  /**
   * <code>required string errorMessage = 2;</code>
   * @return Whether the errorMessage field is set.
   */
  boolean hasErrorMessage();

  /**
   * <code>required string errorMessage = 2;</code>
   * @return The errorMessage.
   */
  String getErrorMessage();

  /**
   * <code>required string errorMessage = 2;</code>
   * @return The bytes for errorMessage.
   */
  ByteString
  getErrorMessageBytes();

  /**
   * <code>required bool indexTooBig = 3;</code>
   * @return Whether the indexTooBig field is set.
   */
  boolean hasIndexTooBig();

  /**
   * <code>required bool indexTooBig = 3;</code>
   * @return The indexTooBig.
   */
  boolean getIndexTooBig();
}
