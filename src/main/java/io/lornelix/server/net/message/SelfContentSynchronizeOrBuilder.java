package io.lornelix.server.net.message;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;

import java.util.Map;

/**
 * Read view of SelfContentSynchronize. Each has method tells an unset field apart from one holding
 * its default value.
 */
public interface SelfContentSynchronizeOrBuilder extends
        // @@protoc_insertion_point(interface_extends:io.lornelix.server.net.message.SelfContentSynchronize)
        MessageOrBuilder {

  /**
   * @return Whether the streamId field is set.
   */
  boolean hasStreamId();
  /**
   * @return The streamId.
   */
  long getStreamId();

  /**
   * @return Whether the requestUniqueId field is set.
   */
  boolean hasRequestUniqueId();
  /**
   * @return The requestUniqueId.
   */
  int getRequestUniqueId();

  /**
   * @return Whether the masterNodeId field is set.
   */
  boolean hasMasterNodeId();
  /**
   * @return The masterNodeId.
   */
  int getMasterNodeId();

  /**
   * <pre>
   * Schema 名称
   * </pre>
   *
   * @return Whether the schemaName field is set.
   */
  boolean hasSchemaName();
  /**
   * <pre>
   * Schema 名称
   * </pre>
   *
   * @return The schemaName.
   */
  String getSchemaName();
  /**
   * <pre>
   * Schema 名称
   * </pre>
   *
   * @return The bytes for schemaName.
   */
  ByteString
      getSchemaNameBytes();

  /**
   * <pre>
   * 表名
   * </pre>
   *
   * @return Whether the tableName field is set.
   */
  boolean hasTableName();
  /**
   * <pre>
   * 表名
   * </pre>
   *
   * @return The tableName.
   */
  String getTableName();
  /**
   * <pre>
   * 表名
   * </pre>
   *
   * @return The bytes for tableName.
   */
  ByteString
      getTableNameBytes();

  /**
   * indexNames is a map keyed by int, and this returns its number of entries.
   */
  int getIndexNamesCount();
  boolean containsIndexNames(
      int key);
  /**
   * Use {@link #getIndexNamesMap()} instead.
   */
  @Deprecated
  Map<Integer, String>
  getIndexNames();
  /**
   * Preferred form of the deprecated getIndexNames.
   */
  Map<Integer, String>
  getIndexNamesMap();
/**
 * Returns defaultValue when the key is absent. A stored value equal to defaultValue looks the same
 * as a missing key; use containsIndexNames to tell them apart.
 */
String getIndexNamesOrDefault(
      int key,
String defaultValue);
  String getIndexNamesOrThrow(
      int key);

  /**
   * @return Whether the rawData field is set.
   */
  boolean hasRawData();
  /**
   * @return The rawData.
   */
  ByteString getRawData();
}
