/*
 * Read access shared by SelectRequest and its builder: request id, user, session id and statement
 * with presence checks, plus a repeated list of index names.
 */
package io.lornelix.server.net.message;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;

import java.util.List;

public interface SelectRequestOrBuilder extends
    MessageOrBuilder {

  boolean hasRequestUniqueId();
  int getRequestUniqueId();

  boolean hasUser();
  String getUser();
  ByteString
      getUserBytes();

  boolean hasSessionId();
  String getSessionId();
  ByteString
      getSessionIdBytes();

  boolean hasStatement();
  String getStatement();
  ByteString
      getStatementBytes();

  /**
   * Repeated field with no has* method; an empty list means no indexes, and getIndexes(i) needs i
   * in 0 to getIndexesCount() - 1.
   */
  List<String>
      getIndexesList();
  int getIndexesCount();
  String getIndexes(int index);
  ByteString
      getIndexesBytes(int index);
}
