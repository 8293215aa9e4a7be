/*
 * Declares the read access that a message and its builder share: presence tests and getters for
 * streamId, requestUniqueId, masterNodeId, schemaName and tableName, with both names also readable
 * as raw ByteString. It also exposes an int-keyed map of index names, with a count, a key test and
 * single-key lookups, one of which takes a caller-supplied fallback.
 */
package io.lornelix.server.net.message;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;

import java.util.Map;

//@@protoc_insertion_point(interface_extends:io.lornelix.server.net.message.StartSynchronizeStream)
public interface StartSynchronizeStreamOrBuilder extends
    // @@protoc_insertion_point(interface_extends:io.lornelix.server.net.message.StartSynchronizeStream)
    MessageOrBuilder {

  boolean hasStreamId();
  long getStreamId();

  boolean hasRequestUniqueId();
  int getRequestUniqueId();

  boolean hasMasterNodeId();
  int getMasterNodeId();

  boolean hasSchemaName();
  String getSchemaName();
  ByteString
      getSchemaNameBytes();

  boolean hasTableName();
  String getTableName();
  ByteString
      getTableNameBytes();

  int getIndexNamesCount();
  boolean containsIndexNames(
      int key);
  /**
   * Use {@link #getIndexNamesMap()} instead.
   */
  @Deprecated
  Map<Integer, String>
  getIndexNames();
  Map<Integer, String>
  getIndexNamesMap();
  /* nullable */
String getIndexNamesOrDefault(
      int key,
      /* nullable */
String defaultValue);
  String getIndexNamesOrThrow(
      int key);
}
