/*
 * Read access shared by SelfContentLoad and its builder: stream and request ids, a path, a master
 * node id, schema and table names, raw data bytes, and an int-keyed map of index names.
 */
package io.lornelix.server.net.message;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;

import java.util.Map;

public interface SelfContentLoadOrBuilder extends
    MessageOrBuilder {

  boolean hasStreamId();
  long getStreamId();

  boolean hasRequestUniqueId();
  int getRequestUniqueId();

  boolean hasPath();
  String getPath();
  ByteString
      getPathBytes();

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

  /**
   * The map field has no has* method; an empty map has count 0.
   */
  int getIndexNamesCount();
  /**
   * Tests one key without copying out the map.
   */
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

  /**
   * Returns defaultValue when the key is absent instead of failing.
   */
  String getIndexNamesOrDefault(
      int key,
      String defaultValue);

  /**
   * Throws when the key is absent rather than returning a default.
   */
  String getIndexNamesOrThrow(
      int key);

  boolean hasRawData();
  ByteString getRawData();
}
