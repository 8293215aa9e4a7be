package io.lornelix.server.net.message;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;

/**
 * Read view shared by SelfContentSendRow and its Builder, so code can accept either one. Getters
 * on an unset field return 0 or ByteString.EMPTY. Use the has methods to tell an unset field from
 * a stored default.
 */
public interface SelfContentSendRowOrBuilder extends
        // @@protoc_insertion_point(interface_extends:io.lornelix.server.net.message.SelfContentSendRow)
        MessageOrBuilder {

  /**
   * <code>required int32 master = 2;</code>
   * @return Whether the master field is set.
   */
  boolean hasMaster();
  /**
   * <code>required int32 master = 2;</code>
   * @return The master.
   */
  int getMaster();

  /**
   * <code>required int32 node = 3;</code>
   * @return Whether the node field is set.
   */
  boolean hasNode();
  /**
   * <code>required int32 node = 3;</code>
   * @return The node.
   */
  int getNode();

  /**
   * <code>required int32 requestId = 4;</code>
   * @return Whether the requestId field is set.
   */
  boolean hasRequestId();
  /**
   * <code>required int32 requestId = 4;</code>
   * @return The requestId.
   */
  int getRequestId();

  /**
   * <code>required int32 subId = 6;</code>
   * @return Whether the subId field is set.
   */
  boolean hasSubId();
  /**
   * <code>required int32 subId = 6;</code>
   * @return The subId.
   */
  int getSubId();

  /**
   * <code>required bytes rawData = 9;</code>
   * @return Whether the rawData field is set.
   */
  boolean hasRawData();
  /**
   * <code>required bytes rawData = 9;</code>
   * @return The rawData.
   */
  ByteString getRawData();
}
