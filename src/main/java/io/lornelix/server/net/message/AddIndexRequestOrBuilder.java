package io.lornelix.server.net.message;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;

/**
 * Read-only view of the request fields, shared by a message and its builder. Each string is
 * offered decoded and as raw UTF-8 bytes. hasX tells an unset field from one set to "".
 */
public interface AddIndexRequestOrBuilder extends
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
   * @return Whether the user field is set.
   */
  boolean hasUser();

  /**
   * @return The user.
   */
  String getUser();

  /**
   * @return The bytes for user.
   */
  ByteString
  getUserBytes();

  /**
   * @return Whether the sessionId field is set.
   */
  boolean hasSessionId();

  /**
   * @return The sessionId.
   */
  String getSessionId();

  /**
   * @return The bytes for sessionId.
   */
  ByteString
  getSessionIdBytes();

  /**
   * @return Whether the statement field is set.
   */
  boolean hasStatement();

  /**
   * @return The statement.
   */
  String getStatement();

  /**
   * @return The bytes for statement.
   */
  ByteString
  getStatementBytes();

  /**
   * @return Whether the indexName field is set.
   */
  boolean hasIndexName();

  /**
   * @return The indexName.
   */
  String getIndexName();

  /**
   * @return The bytes for indexName.
   */
  ByteString
  getIndexNameBytes();

  /**
   * @return Whether the bypassPrivileges field is set.
   */
  boolean hasBypassPrivileges();

  /**
   * @return The bypassPrivileges.
   */
  boolean getBypassPrivileges();
}
