package io.lornelix.server.net.message;

import com.google.protobuf.MessageOrBuilder;

//@@protoc_insertion_point(interface_extends:io.lornelix.server.net.message.StartSendRowDataStream)
public interface StartSendRowDataStreamOrBuilder extends
    // @@protoc_insertion_point(interface_extends:io.lornelix.server.net.message.StartSendRowDataStream)
    MessageOrBuilder {

  /**
   * <code>required int64 streamId = 1;</code>
   * @return Whether the streamId field is set.
   */
  boolean hasStreamId();
  /**
   * <code>required int64 streamId = 1;</code>
   * @return The streamId.
   */
  long getStreamId();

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
}
