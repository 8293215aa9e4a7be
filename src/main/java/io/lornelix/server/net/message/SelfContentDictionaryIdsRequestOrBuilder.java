/*
 * Read access shared by SelfContentDictionaryIdsRequest and its builder: stream and request ids,
 * schema, table and field names, a word count and raw data bytes, each with a has* check.
 */
package io.lornelix.server.net.message;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;

public interface SelfContentDictionaryIdsRequestOrBuilder extends
    MessageOrBuilder {

  boolean hasStreamId();
  long getStreamId();

  boolean hasDictionaryIdsRequestId();
  long getDictionaryIdsRequestId();

  boolean hasSchemaName();
  String getSchemaName();
  ByteString
      getSchemaNameBytes();

  boolean hasTableName();
  String getTableName();
  ByteString
      getTableNameBytes();

  boolean hasFieldName();
  String getFieldName();
  ByteString
      getFieldNameBytes();

  /**
   * An int count, separate from the long ids above it.
   */
  boolean hasWordCount();
  int getWordCount();

  boolean hasRawData();
  ByteString getRawData();
}
