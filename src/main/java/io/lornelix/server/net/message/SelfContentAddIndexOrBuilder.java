/*
 * Read access shared by SelfContentAddIndex and its builder: stream, request and master node ids,
 * schema, table and index names, and raw data bytes, each with a has* presence check.
 */
package io.lornelix.server.net.message;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;

public interface SelfContentAddIndexOrBuilder extends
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

  boolean hasIndexName();
  String getIndexName();
  ByteString
      getIndexNameBytes();

  /**
   * Raw data is exposed only as ByteString, with no String form.
   */
  boolean hasRawData();
  ByteString getRawData();
}
