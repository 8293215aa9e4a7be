/*
 * Read access shared by SelfContentLoadSelect and its builder: stream and request ids, user,
 * schema name, a vTableName and raw data bytes, each with a has* presence check.
 */
package io.lornelix.server.net.message;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;

public interface SelfContentLoadSelectOrBuilder extends
    MessageOrBuilder {

  boolean hasStreamId();
  long getStreamId();

  boolean hasRequestUniqueId();
  int getRequestUniqueId();

  boolean hasUser();
  String getUser();
  ByteString
      getUserBytes();

  boolean hasSchemaName();
  String getSchemaName();
  ByteString
      getSchemaNameBytes();

  boolean hasVTableName();
  String getVTableName();
  ByteString
      getVTableNameBytes();

  /**
   * Raw data is exposed only as ByteString, with no String form.
   */
  boolean hasRawData();
  ByteString getRawData();
}
