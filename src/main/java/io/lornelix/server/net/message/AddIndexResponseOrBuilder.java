package io.lornelix.server.net.message;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;

import java.util.Map;

/**
 * Read-only view of the response fields, shared by a message and its builder.
 * submittedInsertCounters maps int keys to long values.
 */
public interface AddIndexResponseOrBuilder extends
    MessageOrBuilder {

  /**
   * @return Whether the requestUniqueId field is set.
   */
  boolean hasRequestUniqueId();

  /**
   * @return The requestUniqueId.
   */
  int getRequestUniqueId();

  /**
   * @return Whether the errorMessage field is set.
   */
  boolean hasErrorMessage();

  /**
   * @return The errorMessage.
   */
  String getErrorMessage();

  /**
   * @return The bytes for errorMessage.
   */
  ByteString
  getErrorMessageBytes();

  /**
   * Number of map entries, which is 0 when the map is empty.
   */
  int getSubmittedInsertCountersCount();

  boolean containsSubmittedInsertCounters(
      int key);

  /**
   * Use {@link #getSubmittedInsertCountersMap()} instead.
   */
  @Deprecated
  Map<Integer, Long>
  getSubmittedInsertCounters();

  /**
   * The returned map cannot be modified.
   */
  Map<Integer, Long>
  getSubmittedInsertCountersMap();

  long getSubmittedInsertCountersOrDefault(
      int key,
      long defaultValue);

  /**
   * Throws IllegalArgumentException when the key is absent.
   */
  long getSubmittedInsertCountersOrThrow(
      int key);
}
